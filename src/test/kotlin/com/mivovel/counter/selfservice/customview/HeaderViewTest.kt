/*
 * Robolectric tests of HeaderView as shown on the confirm screen, which setUp opens for
 * appointment AP001 after logging in at board 1234. They check that the Wi-Fi and printer icons
 * follow connectivity broadcasts and the printer service, and check the location and version
 * texts. A long press on the version offers logout only when logged in. A long press on the
 * printer label opens the settings dialog, which saves the picked name, prints printer info and
 * restarts the printer service.
 */
package com.mivovel.counter.selfservice.customview

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.confirmAppointment.ui.ConfirmAppointmentActivity
import com.mivovel.counter.selfservice.login.ui.LoginActivity
import com.mivovel.counter.selfservice.Kiosk
import com.mivovel.counter.selfservice.Kiosk.Companion.icon
import com.mivovel.counter.selfservice.Kiosk.Companion.prefs
import com.mivovel.counter.selfservice.Kiosk.Companion.text
import com.mivovel.self.inside.printer.ServicesPrinter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HeaderViewTest {
    @get:Rule
    val kiosk = Kiosk()
    /**
     * Kept so a test can drive the screen through pause, stop and destroy.
     */
    private lateinit var controller: ActivityController<ConfirmAppointmentActivity>
    private lateinit var screen: ConfirmAppointmentActivity
    /**
     * Looked up on each use, so it always reads the header of the current screen.
     */
    private val header get() = screen.findViewById<HeaderView>(R.id.headerConfirm)

    @Before
    fun setUp() {
        Kiosk.login("1234")
        controller = Robolectric.buildActivity(ConfirmAppointmentActivity::class.java, Kiosk.appointment("AP001")).setup()
        screen = controller.get()
    }

    private fun longPress(id: Int) = header.findViewById<View>(id).performLongClick()

    @Test
    fun showsNetworkPrinterLocationAndVersion() {
        // Polls until the header shows Wi-Fi on, before the test changes anything.
        Kiosk.waitFor { header.icon(R.id.ivStatusInternet) == R.drawable.ic_wifi_on }
        Kiosk.offline()
        // Kiosk.offline only changes what ConnectivityManager reports; this broadcast is what
        // makes the header check again.
        screen.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Kiosk.waitFor { header.icon(R.id.ivStatusInternet) == R.drawable.ic_wifi_off }
        // No printer service has run yet, so the icon is off; running the service turns it on.
        assertEquals(R.drawable.ic_printer_off, header.icon(R.id.ivStatusPrint))
        Kiosk.runPrinterService()
        assertEquals(R.drawable.ic_printer_on, header.icon(R.id.ivStatusPrint))
        assertEquals("Branch 1, Floor 1", screen.text(R.id.tvBoardLocation))
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.ivLocation).visibility)
        assertEquals("V 1.0.4", screen.text(R.id.tvVersion))

        // its network receiver goes with the screen
        fun receivers() = shadowOf(Kiosk.app).registeredReceivers.count { it.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION) }
        val registered = receivers()
        controller.pause().stop().destroy()
        // Destroying the screen removes exactly one CONNECTIVITY_ACTION receiver.
        assertEquals(registered - 1, receivers())
    }

    @Test
    fun longPressOnTheVersionAsksToLogOutOnlyWhenLoggedIn() {
        val token = prefs.userToken
        // With an empty token the long press is still consumed (it returns true) but opens no new
        // dialog.
        prefs.userToken = ""
        val before = ShadowDialog.getLatestDialog()
        assertTrue(longPress(R.id.tvVersion))
        assertSame(before, ShadowDialog.getLatestDialog())

        prefs.userToken = token
        longPress(R.id.tvVersion)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Kiosk.waitFor { screen.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Logout sets the logout flag and empties the saved location name.
        assertTrue(prefs.logout!!)
        assertEquals("", prefs.locationName)
    }

    @Test
    fun printerSettingsPickSavePrintInfoAndRestartThePrinterService() {
        // Saved before the dialog opens; the picker starts at this name's index in
        // R.array.printer_name, which is 1.
        prefs.printerName = "SRP-350III"
        Kiosk.runPrinterService()
        longPress(R.id.printTextview)
        val dialog = ShadowDialog.getLatestDialog() as DialogPrinterSetting
        assertTrue(dialog.isShowing)
        val picker = dialog.findViewById<NumberPicker>(R.id.printerNamePicker)
        assertArrayEquals(screen.resources.getStringArray(R.array.printer_name), picker.displayedValues)
        assertEquals(1, picker.value)
        // Shows a second, new dialog only to check its title; dialog still refers to the first
        // one.
        DialogPrinterSetting(screen) {}.showDialog {}
        assertEquals(screen.getString(R.string.title_setting_printer), ShadowDialog.getLatestDialog().text(R.id.titleSetting))
        // as a turn of the wheel does
        NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(picker, 0, true)
        // Changing the value saves entry 0 straight to Prefs, with no confirm needed.
        assertEquals("SRP-330II", prefs.printerName)

        dialog.findViewById<View>(R.id.btnInfo).performClick()
        // Info prints exactly one text line with the newly saved name, and the dialog stays open.
        assertEquals(listOf(screen.getString(R.string.txt_printer) + " SRP-330II"), Kiosk.texts())
        assertTrue(dialog.isShowing)

        val app = shadowOf(Kiosk.app)
        // Cleared so the checks below see only the services started after confirm.
        app.clearStartedServices()
        dialog.findViewById<View>(R.id.btnConfirm).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(ServicesPrinter::class.java.name, app.nextStoppedService.component!!.className)
        // Confirm stops the service at once, but the restart comes only after a second of
        // main-looper time.
        assertNull(app.nextStartedService)
        Kiosk.idleFor(1)
        assertEquals(ServicesPrinter::class.java.name, app.nextStartedService.component!!.className)
    }
}
