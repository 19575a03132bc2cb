/*
 * Tests the ticket screen built from a submitted queue. It shows the number, service name, waiting
 * count, date, time, a QR background and the counter colour. A print tap prints once on a
 * connected printer and closes the screen two seconds later. It also clears the phone number and
 * resets the language to the default. Where the board's form asks for a phone number,
 * prefs.isFinish is set so earlier screens close. Without a printer or network a tap shows a
 * dialog instead, and an unprinted ticket counts down thirty seconds before closing.
 */
package com.mivovel.counter.selfservice.ticket

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.TextView
import com.mivovel.counter.selfservice.Kiosk
import com.mivovel.counter.selfservice.Kiosk.Companion.icon
import com.mivovel.counter.selfservice.Kiosk.Companion.click
import com.mivovel.counter.selfservice.Kiosk.Companion.prefs
import com.mivovel.counter.selfservice.Kiosk.Companion.text
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.model.LstLanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TicketTest {
    @get:Rule
    val kiosk = Kiosk()

    /** Opens the ticket of the second queue of service A with the extras the other version puts. */
    private fun ticket(): TicketActivity {
        Kiosk.submit("A")
        // Submitting twice makes the second queue A002, with one queue before it.
        val queue = Kiosk.submit("A")
        val intent = Intent(Kiosk.app, TicketActivity::class.java).putExtra("submitQueueResponse", queue)
            .putExtra("serviceName", queue.service_name).putExtra("imgPinterBitmap", "")
        return Robolectric.buildActivity(TicketActivity::class.java, intent).setup().get()
    }

    @Test
    fun showsTheQueueAndPrintsItOnceOnTheConnectedPrinter() {
        Kiosk.login("1234")
        Kiosk.runPrinterService()
        val ticket = ticket()
        assertEquals("A002", ticket.text(R.id.textNumberQueue))
        assertEquals("Thank you for waiting", ticket.text(R.id.textMessage))
        assertEquals("Deposit", ticket.text(R.id.textType))
        // The waiting text holds the count 1, with a space on each side.
        assertTrue(ticket.text(R.id.textWaitingQueue).contains(" 1 "))
        assertTrue(ticket.text(R.id.textDate).matches(Regex("\\d\\d/\\d\\d/\\d{4}")))
        assertTrue(ticket.text(R.id.textTime).matches(Regex("\\d\\d:\\d\\d")))
        assertTrue(ticket.findViewById<View>(R.id.imgQRCode).background is BitmapDrawable)
        val blue = Color.parseColor("#1E88E5")
        val print = ticket.findViewById<View>(R.id.linePrint).background as LayerDrawable
        // The border layer is tinted with the counter colour in SRC_ATOP mode.
        assertEquals(PorterDuffColorFilter(blue, PorterDuff.Mode.SRC_ATOP),
            print.findDrawableByLayerId(R.id.bg_item_service_border4).colorFilter)
        assertEquals(blue, ticket.findViewById<TextView>(R.id.textPrint).currentTextColor)
        // opened after the printer connected: the header shows it on
        assertEquals(R.drawable.ic_printer_on, ticket.icon(R.id.ivStatusPrint))

        prefs.phoneNumber = "0812345678"
        prefs.lstLanguage = LstLanguage("th", "ไทย")
        prefs.lstLanguageDefault = LstLanguage("en", "English")
        ticket.click(R.id.linePrint)
        // The second tap does not print again: A002 appears exactly once.
        ticket.click(R.id.linePrint)
        assertEquals(1, Kiosk.texts().count { it == "A002" })
        assertTrue(Kiosk.texts().contains("Queues before you: 1"))
        // One second after printing the screen is still open. It closes after the second.
        Kiosk.idleFor(1)
        assertFalse(ticket.isFinishing)
        Kiosk.idleFor(1)
        assertTrue(ticket.isFinishing)
        assertEquals("", prefs.phoneNumber)
        // The language falls back to the default, even though Thai was the chosen one.
        assertEquals("en", prefs.lstLanguage!!.language_code)
        // the form asks a phone: the screens before the ticket close when shown again
        assertTrue(prefs.isFinish!!)
    }

    @Test
    fun withoutPrinterTellsWhyAndClosesAfterThirtySeconds() {
        Kiosk.login("1234")
        val ticket = ticket()
        ticket.click(R.id.linePrint)
        val noPrinter = ShadowDialog.getLatestDialog()
        assertTrue(noPrinter.isShowing)
        assertEquals(ticket.getString(R.string.dialog_error_print_no_printer_failed), noPrinter.text(R.id.dialogNoPrinterTextView))
        noPrinter.findViewById<View>(R.id.okNoPrinterButton).performClick()
        Kiosk.offline()
        ticket.click(R.id.linePrint)
        val noInternet = ShadowDialog.getLatestDialog()
        assertTrue(noInternet.isShowing)
        assertEquals(ticket.getString(R.string.no_internet_title), noInternet.text(R.id.dialogNoUsernameInfoTextView))
        assertTrue(Kiosk.texts().isEmpty())

        // the first tick comes after the first frame (30 ms here) and shows the whole seconds left
        assertEquals("00 : 29", ticket.text(R.id.textTimeCountdown))
        Kiosk.idleFor(22)
        assertEquals("00 : 07", ticket.text(R.id.textTimeCountdown))
        Kiosk.idleFor(7)
        assertEquals("00 : 00", ticket.text(R.id.textTimeCountdown))
        assertFalse(ticket.isFinishing)
        Kiosk.idleFor(1)
        assertTrue(ticket.isFinishing)

        val other = ticket()
        // Declining to print closes the screen at once.
        other.click(R.id.lineNotPrint)
        assertTrue(other.isFinishing)
    }

    @Test
    fun afterPrintingWithoutFormTheLanguageIsAppliedAndNothingIsMarkedToClose() {
        Kiosk.login("5678")
        Kiosk.runPrinterService()
        prefs.lstLanguageDefault = LstLanguage("en", "English")
        prefs.oldLanguageCode = "th"
        val ticket = ticket()
        ticket.click(R.id.linePrint)
        Kiosk.idleFor(2)
        assertTrue(ticket.isFinishing)
        assertEquals("en", prefs.oldLanguageCode)
        assertFalse(prefs.isFinish!!)
    }
}
