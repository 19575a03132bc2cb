/*
 * Tests the service list and its sub-list against the Kiosk rule's server and the BixolonPrinter
 * record. Tapping a leaf row submits a queue and prints a ticket of text, logo and QR code. The
 * list screen then opens the phone entry, while the sub-list only finishes. Rows that have
 * children open SelectServiceMoreActivity instead. Without a printer or network a dialog is shown
 * and nothing prints. A 9006 answer or a failed submit clears both tokens and opens the login
 * screen. The header test covers the board name, the status icons and the version tap that logs
 * out.
 */
package com.mivovel.counter.selfservice.selectservice

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.bixolon.printer.BixolonPrinter
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.mivovel.counter.selfservice.Kiosk
import com.mivovel.counter.selfservice.Kiosk.Companion.icon
import com.mivovel.counter.selfservice.Kiosk.Companion.prefs
import com.mivovel.counter.selfservice.Kiosk.Companion.texts
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.inputPhone.ui.InputPhoneActivity
import com.mivovel.counter.selfservice.login.ui.LoginActivity
import com.mivovel.counter.selfservice.manager.ConnectivityReceiver
import com.mivovel.counter.selfservice.manager.Status
import com.mivovel.counter.selfservice.model.ServiceList
import com.mivovel.counter.selfservice.selectservice.ui.SelectServiceActivity
import com.mivovel.counter.selfservice.selectservicemore.ui.SelectServiceMoreActivity
import com.mivovel.self.inside.customview.HeaderView


import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SelectServiceTest {
    @get:Rule
    val kiosk = Kiosk()

    private fun list(intent: Intent? = null) = Robolectric.buildActivity(SelectServiceActivity::class.java, intent).setup().get()

    /**
     * nextStartedActivity removes the intent from the queue, so each call sees a started screen
     * only once, and null when none was started.
     */
    private fun started(screen: Activity) = shadowOf(screen).nextStartedActivity?.component?.className

    private fun rows(screen: Activity, count: Int): List<View> {
        val list = screen.findViewById<RecyclerView>(R.id.listRecyclerView)
        // Rows arrive from the server asynchronously, so the test waits for the adapter count. A
        // measure and layout at 480×800 then creates the view holders, because unlaid positions
        // return null.
        Kiosk.waitFor { list.adapter!!.itemCount == count }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return (0 until count).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun names(rows: List<View>) = rows.map { it.findViewById<TextView>(R.id.nameTextView).text.toString() }

    /** Taps the row, lets the queue be submitted and printed, then the one-second close run. */
    private fun tapAndPrint(row: View) {
        row.performClick()
        // The cut is the last step of a print and is recorded only while connected. The extra
        // second lets the delayed close run.
        Kiosk.waitFor { BixolonPrinter.printed.any { it.kind == "cutPaper" } }
        Kiosk.idleFor(1)
    }

    @Test
    fun leafPrintsTicketAndReturnsToPhoneEntry_parentOpensSubList() {
        val login = Kiosk.login("1234")
        Kiosk.runPrinterService(login)
        prefs.phoneNumber = "0812345678"
        val screen = list()
        val rows = rows(screen, 3)
        assertEquals(listOf("ฝากเงิน", "ถอนเงิน", "บัญชี"), names(rows))

        tapAndPrint(rows[0])
        val lines = texts()
        // The timestamp line is dropped here and checked by pattern below. The phone line appears
        // because a number was set.
        assertEquals(listOf("Main Hall", "Branch 1, Floor 1", "A001", "(ฝากเงิน)",
            screen.getString(R.string.input_phone_no_tel) + " 0812345678", "จำนวนคิวก่อนหน้า: 0", "ขอบคุณที่รอ"),
            lines.dropLast(1))
        assertTrue(lines.last()!!.matches(Regex("\\d\\d/\\d\\d/\\d{4}\t\\d\\d:\\d\\d")))
        // the logo, then the QR code of the queue
        val bitmaps = BixolonPrinter.printed.filter { it.kind == "bitmap" }
        // Printed.size holds the bitmap width, so both the logo and the QR image are 235 wide.
        assertEquals(listOf(235, 235), bitmaps.map { it.size })
        // The QR code is decoded from the top-left 200×200 pixels of the second bitmap.
        val qr = IntArray(200 * 200).also { bitmaps[1].bitmap!!.getPixels(it, 0, 200, 0, 0, 200, 200) }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(200, 200, qr))))
        // The QR code encodes a link that ends with the server tag, the board token and the queue
        // number.
        assertTrue(read.text.endsWith("id=prod-1234-A001"))
        assertEquals(InputPhoneActivity::class.java.name, started(screen))

        // The third row has sub-services, so it opens the sub-list and passes the parent row as a
        // parcel.
        rows[2].performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(SelectServiceMoreActivity::class.java.name, next.component!!.className)
        assertEquals("C", next.getParcelableExtra<ServiceList>("ServiceList")!!.service_code)
    }

    @Test
    fun subListPrintsAndCloses_backCloses() {
        val login = Kiosk.login("5678")
        Kiosk.runPrinterService(login)
        // The list is built from the intent that the login screen started.
        val list = list(shadowOf(login).nextStartedActivity)
        rows(list, 3)[2].performClick()
        val intent = shadowOf(list).nextStartedActivity
        val more = Robolectric.buildActivity(SelectServiceMoreActivity::class.java, intent).setup().get()
        val rows = rows(more, 2)
        assertEquals(listOf("เปิดบัญชี", "บัตร"), names(rows))

        tapAndPrint(rows[0])
        // No phone number was set, so there is no phone line, and this board prints no closing
        // message.
        assertEquals(listOf("Service Desk B", "Branch 2", "C001", "(เปิดบัญชี)", "จำนวนคิวก่อนหน้า: 0"),
            texts().dropLast(1))
        assertTrue(more.isFinishing)
        // After printing, the sub-list finishes without starting another screen.
        assertNull(started(more))

        // The same intent is reused to build a fresh sub-list, so the back button can be checked
        // on its own screen.
        val again = Robolectric.buildActivity(SelectServiceMoreActivity::class.java, intent).setup().get()
        again.findViewById<ImageView>(R.id.backImageView).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun withoutPrinter_noPrinterDialogOnline_noInternetAlertOffline() {
        val login = Kiosk.login("5678")
        val screen = list(shadowOf(login).nextStartedActivity)
        val row = rows(screen, 3)[0]
        row.performClick()
        val noPrinter = ShadowDialog.getLatestDialog()
        assertTrue(noPrinter.isShowing)
        noPrinter.findViewById<Button>(R.id.okNoPrinterButton).performClick()
        assertFalse(noPrinter.isShowing)

        // Offline, the same tap shows an internet alert, and nothing is printed at any point.
        Kiosk.offline()
        row.performClick()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(alert.isShowing)
        assertTrue(BixolonPrinter.printed.isEmpty())
    }

    @Test
    fun error9006OrServerFault_clearsTokensAndOpensLogin() {
        val login = Kiosk.login("5678")
        Kiosk.runPrinterService(login)
        val token = prefs.userToken
        // Waits for the screen to finish, then checks that both tokens are cleared and that login
        // was started.
        fun loggedOut(screen: Activity) {
            Kiosk.waitFor { screen.isFinishing }
            assertEquals("", prefs.userToken)
            assertEquals("", prefs.boardToken)
            assertEquals(LoginActivity::class.java.name, started(screen))
        }
        // the list answers 9006 for a token the server does not know
        prefs.userToken = "unknown"
        loggedOut(list())

        // the submit fails when the server is gone
        prefs.userToken = token
        // Both tokens were cleared by the first logout, so they are restored before the second
        // case.
        prefs.boardToken = "5678"
        val screen = list()
        val row = rows(screen, 3)[0]
        // The server stops after the rows have loaded, so only the submit fails.
        kiosk.server.stop()
        row.performClick()
        loggedOut(screen)
    }

    @Test
    fun headerShowsBoardAndStates_versionTapLogsOut() {
        val login = Kiosk.login("5678")
        val screen = list(shadowOf(login).nextStartedActivity)
        val header = screen.findViewById<HeaderView>(R.id.header)
        val location = header.findViewById<ImageView>(R.id.ivLocation)
        val version = header.findViewById<TextView>(R.id.tvVersion)
        assertEquals("Branch 2", header.findViewById<TextView>(R.id.tvBoardLocation).text.toString())
        assertEquals(View.VISIBLE, location.visibility)
        assertEquals("V1.0.4", version.text.toString())
        assertEquals(R.drawable.ic_wifi_on, header.icon(R.id.ivStatusInternet))
        assertEquals(R.drawable.ic_printer_off, header.icon(R.id.ivStatusPrint))

        Kiosk.runPrinterService(login)
        assertEquals(R.drawable.ic_printer_on, header.icon(R.id.ivStatusPrint))
        Kiosk.offline()
        // The receiver is called directly, with the connectivity action, to push the offline state
        // to the header.
        ConnectivityReceiver().onReceive(screen, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertEquals(R.drawable.ic_wifi_off, header.icon(R.id.ivStatusInternet))

        version.performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming the dialog logs out: it starts login, finishes the screen and sets
        // prefs.logout.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, started(screen))
        assertTrue(screen.isFinishing)
        assertEquals(true, prefs.logout)

        // the cleared location hides its icon; the demo server shows U
        prefs.server = Status.demo
        // setBoardDetail reads prefs again. On the demo server the location icon is hidden and the
        // version prefix is U.
        header.setBoardDetail()
        assertEquals(View.GONE, location.visibility)
        assertEquals("U1.0.4", version.text.toString())

        // logged out (the login screen clears the token), a tap on the version asks nothing
        prefs.userToken = ""
        version.performClick()
        // The latest dialog is still the earlier one, so no new dialog opened.
        assertSame(ask, ShadowDialog.getLatestDialog())
    }
}
