package com.mivovel.counter.selfservice

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.mivovel.counter.selfservice.login.ui.LoginActivity
import com.mivovel.counter.selfservice.manager.ConnectivityReceiver
import com.mivovel.counter.selfservice.selectservice.ui.SelectServiceActivity
import com.mivovel.self.inside.customview.HeaderView

import org.junit.Assert.assertEquals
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
class HeaderViewTest {
    @get:Rule
    val kiosk = Kiosk()

    private fun icon(header: HeaderView, id: Int) =
        shadowOf(header.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun headerShowsBoardAndStates_versionTapLogsOut() {
        val login = Kiosk.login("5678")
        val screen = Robolectric.buildActivity(SelectServiceActivity::class.java, shadowOf(login).nextStartedActivity)
            .setup().get()
        val header = screen.findViewById<HeaderView>(R.id.header)
        val location = header.findViewById<ImageView>(R.id.ivLocation)
        val version = header.findViewById<TextView>(R.id.tvVersion)
        assertEquals("Branch 2", header.findViewById<TextView>(R.id.tvBoardLocation).text.toString())
        assertEquals(View.VISIBLE, location.visibility)
        assertEquals("V1.0.4", version.text.toString())
        assertEquals(R.drawable.ic_wifi_on, icon(header, R.id.ivStatusInternet))
        assertEquals(R.drawable.ic_printer_off, icon(header, R.id.ivStatusPrint))

        Kiosk.runPrinterService(login)
        assertEquals(R.drawable.ic_printer_on, icon(header, R.id.ivStatusPrint))
        val cm = Kiosk.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        ConnectivityReceiver().onReceive(screen, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertEquals(R.drawable.ic_wifi_off, icon(header, R.id.ivStatusInternet))

        version.performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(screen.isFinishing)
        val prefs = Kiosk.prefs
        assertEquals(true, prefs.logout)

        // the cleared location hides its icon; server 2 shows U
        prefs.server = 2
        header.setBoardDetial()
        assertEquals(View.GONE, location.visibility)
        assertEquals("U1.0.4", version.text.toString())

        // logged out (the login screen clears the token), a tap on the version asks nothing
        prefs.userToken = ""
        version.performClick()
        assertSame(ask, ShadowDialog.getLatestDialog())
    }
}
