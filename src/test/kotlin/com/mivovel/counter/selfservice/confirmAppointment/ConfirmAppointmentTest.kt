/*
 * Robolectric tests of ConfirmAppointmentActivity, each run through the Kiosk rule as a fresh
 * process with a QueueServer. Most tests log in at a board, open the screen with an appointment
 * Intent and press confirm. They then check the dialog shown, the server calls recorded, the texts
 * printed and the next screen started. Printer state comes either from running the printer service
 * or from setting GlobalVar's flag directly.
 */
package com.mivovel.counter.selfservice.confirmAppointment

import android.view.View
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.confirmAppointment.ui.ConfirmAppointmentActivity
import com.mivovel.counter.selfservice.manager.GlobalVar
import com.mivovel.counter.selfservice.selectservice.ui.SelectServiceActivity
import com.mivovel.counter.selfservice.Kiosk
import com.mivovel.counter.selfservice.Kiosk.Companion.click
import com.mivovel.counter.selfservice.Kiosk.Companion.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConfirmAppointmentTest {
    @get:Rule
    val kiosk = Kiosk()
    /**
     * The request path QueueServer records for a confirm; counting it shows whether confirm
     * reached the server.
     */
    private val confirmCall = "prod/CS_SelfService/Queue/ConfirmQueue"

    private fun open(code: String): ConfirmAppointmentActivity =
        Robolectric.buildActivity(ConfirmAppointmentActivity::class.java, Kiosk.appointment(code)).setup().get()

    /** Clicks confirm and returns the dialog it shows. */
    private fun ConfirmAppointmentActivity.confirm() = click(R.id.confirmQueueRelativeLayout).let { ShadowDialog.getLatestDialog() }

    /**
     * Reading nextStartedActivity removes it from the shadow's queue, so each started screen can
     * be read once; the result is null when none was started.
     */
    private fun ConfirmAppointmentActivity.opened() = shadowOf(this).nextStartedActivity?.component?.className

    /** Waits for the timeout dialog and clicks its button [id]. */
    private fun timeoutDialogClick(id: Int) {
        // Polls because the dialog shows only after the server answers on another thread.
        Kiosk.waitFor { ShadowDialog.getLatestDialog().findViewById<View>(id) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    }

    @Test
    fun showsTheAppointmentConfirmsAndPrintsItThenCloses() {
        Kiosk.login("1234")
        Kiosk.runPrinterService()
        val screen = open("AP001")
        assertEquals("Somchai Jaidee", screen.text(R.id.confirmNameTextView))
        assertEquals("0812345678", screen.text(R.id.confirmPhoneNumberTextView))
        // The appointment's date from the Intent is shown as day/month/year.
        assertEquals("05/03/2024", screen.text(R.id.confirmDateTextView))
        assertEquals("10:30", screen.text(R.id.confirmTimeTextView))
        assertEquals("Deposit", screen.text(R.id.confirmTypeNameTextView))

        screen.confirm()
        // The receipt prints A001 as a text line of its own; polling covers the request and the
        // printing on other threads.
        Kiosk.waitFor { Kiosk.texts().contains("A001") }
        assertTrue(kiosk.server.calls.contains(confirmCall))
        // The screen is still open right after printing; it closes only after one more second of
        // main-looper time.
        assertFalse(screen.isFinishing)
        Kiosk.idleFor(1)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun tooEarlyOrTooLateShowsTheTimeoutDialog() {
        Kiosk.login("1234")
        // Marks the printer as connected without running the service, so confirm gets past the
        // printer check.
        GlobalVar.setConnectPrinter(true)
        val early = open("AP002")
        early.confirm()
        // AP002 leads to the timeout dialog, and its home button closes the screen.
        timeoutDialogClick(R.id.homeTimeoutRelativeLayout)
        assertTrue(early.isFinishing)

        val late = open("AP003")
        late.confirm()
        // AP003 also gets the timeout dialog; its other button opens SelectServiceActivity
        // instead.
        timeoutDialogClick(R.id.timeoutQueueRelativeLayout)
        assertEquals(SelectServiceActivity::class.java.name, late.opened())
    }

    @Test
    fun refusalsAndErrorsCloseTheLoadingDialog() {
        Kiosk.login("1234")
        GlobalVar.setConnectPrinter(true)
        val screen = open("AP999")
        val refused = screen.confirm()
        // The loading dialog stays up while the request is pending, and the refusal closes it.
        assertTrue(refused.isShowing)
        Kiosk.waitFor { !refused.isShowing }
        // The server's refusal message for an unknown code is shown as a toast.
        assertEquals("Unknown appointment", ShadowToast.getTextOfLatestToast())
        // the refusal leaves confirm working
        val again = screen.confirm()
        Kiosk.waitFor { !again.isShowing }
        // Both clicks reached the server.
        assertEquals(2, kiosk.server.calls.count { it == confirmCall })

        // With the server stopped, the request fails in transit. The no-internet dialog appears
        // and nothing is printed.
        kiosk.server.stop()
        val failed = open("AP001").confirm()
        assertTrue(failed.isShowing)
        Kiosk.waitFor { !failed.isShowing }
        assertEquals(screen.getString(R.string.no_internet_title), ShadowDialog.getLatestDialog().text(R.id.dialogNoUsernameInfoTextView))
        assertTrue(Kiosk.texts().isEmpty())
    }

    @Test
    fun otherButtonsAndWhatStopsAConfirm() {
        Kiosk.login("1234")
        val screen = open("AP001")
        screen.click(R.id.newQueueRelativeLayout)
        assertEquals(SelectServiceActivity::class.java.name, screen.opened())
        screen.click(R.id.cancelConfrimLinearLayout)
        assertTrue(screen.isFinishing)

        // No printer service has run in this test, so the dialog confirm shows is the no-printer
        // one.
        val noPrinter = open("AP001").confirm()
        assertTrue(noPrinter.isShowing)
        assertEquals(screen.getString(R.string.dialog_error_print_no_printer_failed), noPrinter.text(R.id.dialogNoPrinterTextView))

        GlobalVar.setConnectPrinter(true)
        Kiosk.offline()
        val noInternet = open("AP001").confirm()
        assertTrue(noInternet.isShowing)
        assertEquals(screen.getString(R.string.no_internet_title), noInternet.text(R.id.dialogNoUsernameInfoTextView))
        // Offline, confirm shows the no-internet dialog and never calls the server.
        assertFalse(kiosk.server.calls.contains(confirmCall))

        // a ticket printed meanwhile marks the screens before it to close when shown again
        Kiosk.prefs.isFinish = true
        // A screen opened while Prefs.isFinish is set finishes straight away.
        assertTrue(open("AP001").isFinishing)
    }

    @Test
    fun withoutAPhoneFormTheScreenStaysAndTheServerRefusesASecondConfirm() {
        // Board 5678 instead of 1234; with it the screen stays open after printing.
        Kiosk.login("5678")
        Kiosk.runPrinterService()
        val screen = open("AP001")
        screen.confirm()
        Kiosk.waitFor { Kiosk.texts().contains("A001") }
        Kiosk.idleFor(1)
        assertFalse(screen.isFinishing)
        val again = screen.confirm()
        Kiosk.waitFor { !again.isShowing }
        assertEquals(2, kiosk.server.calls.count { it == confirmCall })
        // The second confirm reaches the server but prints nothing more, so A001 appears exactly
        // once.
        assertEquals(1, Kiosk.texts().count { it == "A001" })
    }
}
