/*
 * Runs LoginActivity end to end against the server that the Kiosk rule provides. That server's
 * calls list records the request paths it received. Tests fill the three fields and click login,
 * then poll with Kiosk.waitFor until the asynchronous chain settles. They then check Prefs, the
 * logo file, the error markers, dialogs and the next started activity. Other tests cover the
 * no-network alert, the server and language bottom sheets, and the saved-token start with logout
 * from the header. Clicks that open dialogs or close sheets need the main looper idled, or
 * advanced, before their results are visible.
 */
package com.mivovel.counter.selfservice.login

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mivovel.counter.selfservice.Kiosk
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.inputPhone.ui.InputPhoneActivity
import com.mivovel.counter.selfservice.login.ui.LoginActivity
import com.mivovel.counter.selfservice.selectservice.ui.SelectServiceActivity
import java.io.File
import java.time.Duration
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
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val kiosk = Kiosk()
    private val server get() = kiosk.server
    /**
     * Prefs here comes from the Kiosk companion, not from an activity.
     */
    private val prefs get() = Kiosk.prefs

    /**
     * Every call builds a new, fully set-up activity, which matters when a saved token changes how
     * it starts.
     */
    private fun launch() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * setText replaces each field's content, so repeated logins on one screen do not append to
     * earlier input.
     */
    private fun LoginActivity.login(user: String, password: String, pin: String) {
        findViewById<EditText>(R.id.usernameEditText).setText(user)
        findViewById<EditText>(R.id.passwordEditText).setText(password)
        findViewById<EditText>(R.id.pincodeEditText).setText(pin)
        findViewById<View>(R.id.loginButton).performClick()
    }

    /**
     * A field counts as marked when its error image is visible.
     */
    private fun LoginActivity.marked(error: Int) = findViewById<View>(error).visibility == View.VISIBLE

    @Test
    fun loginSavesTokenFormDetailLogoAndOpensPhoneEntryOrServiceList() {
        // The printer logo is deleted before each round, so its presence afterwards shows that
        // this login wrote it.
        val logo = File(Environment.getExternalStorageDirectory(), "QueQ_Selfservice/Logo/queq_selfservice_logo_printer.png")
        // PIN 1234 yields a form whose first entry has keyboard type "phone" and leads to phone
        // entry. PIN 5678 yields no such entry and leads to the service list.
        for ((pin, next) in listOf("1234" to InputPhoneActivity::class.java, "5678" to SelectServiceActivity::class.java)) {
            // The token is cleared so the new activity logs in instead of taking the saved-token
            // path.
            prefs.userToken = ""
            logo.delete()
            val login = launch()
            login.login("staff01", "pass01", pin)
            // The activity finishes itself after starting the next screen, so finishing marks the
            // end of the chain.
            Kiosk.waitFor { login.isFinishing }
            assertTrue(prefs.userToken!!.isNotEmpty())
            assertEquals(pin, prefs.boardToken)
            assertEquals(if (pin == "1234") "phone" else null, prefs.serviceFormResponse!!.lstForm.firstOrNull()?.keyboard_type)
            assertTrue(prefs.serviceCounterDetailResponse!!.detail.logo_img.endsWith("logo.png"))
            assertTrue(logo.exists())
            assertEquals(next.name, shadowOf(login).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun wrongLoginMarksNamedAndEmptyFieldsAndShowsDialog() {
        val login = launch()
        // server names the password; the PIN is empty
        login.login("staff01", "wrong", "")
        // The username is filled and not named, so it stays clear. The server names the password,
        // and the PIN is marked because it is empty.
        Kiosk.waitFor { login.dialog.isShowing }
        assertEquals(listOf(false, true, true),
            listOf(R.id.usernameErrorImageView, R.id.passwordErrorImageView, R.id.pincodeErrorImageView).map { login.marked(it) })
        login.dialog.findViewById<View>(R.id.okNoUsernameButton).performClick()
        assertFalse(login.dialog.isShowing)
        // a new attempt clears the marks: now only the PIN the server names is marked
        login.login("staff01", "pass01", "0000")
        Kiosk.waitFor { login.dialog.isShowing }
        assertEquals(listOf(false, false, true),
            listOf(R.id.usernameErrorImageView, R.id.passwordErrorImageView, R.id.pincodeErrorImageView).map { login.marked(it) })
        // Dismissing directly closes the dialog without its OK button before the third attempt.
        login.dialog.dismiss()
        // An unknown user marks the username, and no token is stored.
        login.login("nobody", "pass01", "1234")
        Kiosk.waitFor { login.dialog.isShowing }
        assertTrue(login.marked(R.id.usernameErrorImageView))
        assertEquals("", prefs.userToken)
    }

    @Test
    fun noNetworkShowsAlertAndCallsNothing() {
        val login = launch()
        val cm = login.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The network is set to disconnected after launch, so the check happens when login is
        // clicked.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        login.login("staff01", "pass01", "1234")
        shadowOf(getMainLooper()).idle()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(alert.isShowing)
        assertEquals(login.getString(R.string.no_internet_title),
            alert.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The pause gives any background request time to reach the server before the log is
        // checked for reqLogin.
        Thread.sleep(300)
        assertFalse(server.calls.any { it.endsWith("reqLogin") })
    }

    @Test
    fun serverSheetSavesServerReloadsMasterAndSetsHeaderVersion() {
        val login = launch()
        val version = login.findViewById<TextView>(R.id.tvVersion)
        // Tapping the logo opens the server sheet. Picking demo stores server 2 and a version
        // starting with "U"; picking production stores 1 and "V".
        for ((row, env) in listOf(R.id.demoLinearLayout to "demo", R.id.productionLinearLayout to "prod")) {
            login.findViewById<View>(R.id.logoImageView).performClick()
            shadowOf(getMainLooper()).idle()
            val sheet = login.bottomSheetDialog!!
            assertTrue(sheet.isShowing)
            // Clearing the log makes the wait match only the master reload that this pick
            // triggers.
            server.calls.clear()
            sheet.findViewById<View>(row)!!.performClick()
            Kiosk.waitFor { "master-$env/QueqPortal/Master/ReqLanguage" in server.calls }
            // Advancing the looper 400 ms gives the sheet time to close before its state is
            // checked.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400))
            assertFalse(sheet.isShowing)
            assertEquals(if (env == "demo") 2 else 1, prefs.server)
            assertTrue(version.text.startsWith(if (env == "demo") "U" else "V"))
        }
    }

    @Test
    fun languageSheetListsMasterAndPickSavesAndAppliesIt() {
        val login = launch()
        // the system answers the storage permission request: the language index and files load
        shadowOf(login.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        login.onRequestPermissionsResult(0, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The wait ends when the master lists two languages and the stored language JSON mentions
        // both codes.
        Kiosk.waitFor { prefs.languageMaster!!.lstLanguage.size == 2 && "\"th\"" in prefs.languageJson!! && "\"en\"" in prefs.languageJson!! }
        login.findViewById<View>(R.id.selectLanguageLinearLayout).performClick()
        shadowOf(getMainLooper()).idle()
        val sheet = login.btChangeLanguageDialog!!
        assertTrue(sheet.isShowing)
        val list = sheet.findViewById<RecyclerView>(R.id.buttonSheetRecyclerView)!!
        // The RecyclerView creates its rows only when measured and laid out, so it gets an
        // unspecified measure and a 480 x 800 layout.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("English", "ไทย"), rows.map { it.findViewById<TextView>(R.id.typeNameTextView).text.toString() })
        // Tapping the second row saves "th" both as the current language and as the default.
        rows[1].performClick()
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400))
        assertFalse(sheet.isShowing)
        assertEquals("th", prefs.lstLanguage!!.language_code)
        assertEquals("th", prefs.lstLanguageDefault!!.language_code)
        assertEquals("ไทย", login.findViewById<TextView>(R.id.languageTextView).text.toString())
        // applied: the screen's texts now come from the Thai language file
        assertEquals("เข้าสู่ระบบ", login.findViewById<TextView>(R.id.loginButton).text.toString())
    }

    @Test
    fun savedTokenOpensServiceFormChainAndHeaderLogoutClearsIt() {
        // The first login saves a token. The form and detail are then removed so that the second
        // launch has to fetch them again.
        launch().login("staff01", "pass01", "5678")
        Kiosk.waitFor { prefs.serviceCounterDetailResponse != null }
        prefs.serviceFormResponse = null
        prefs.serviceCounterDetailResponse = null
        server.calls.clear()
        // a saved token: straight to the service form chain, no login call
        val again = launch()
        Kiosk.waitFor { again.isFinishing }
        assertEquals(SelectServiceActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        // Only the form and then the detail calls go to the prod/ paths; no login call is made.
        assertEquals(listOf("prod/CS_SelfService/Counter/reqServiceForm", "prod/CS_SelfService/Counter/reqCounterDetail"),
            server.calls.filter { it.startsWith("prod/") })
        // the header's version text offers logout; OK sets the flag and opens login again
        again.findViewById<View>(R.id.tvVersion).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        // Confirming the dialog sets the logout flag and relaunches login. That activity calls
        // reqLogout, clears the token and the flag, and stays open.
        assertTrue(prefs.logout!!)
        val relaunched = shadowOf(again).nextStartedActivity
        server.calls.clear()
        val out = Robolectric.buildActivity(LoginActivity::class.java, relaunched).setup().get()
        Kiosk.waitFor { "prod/CS_SelfService/Authen/reqLogout" in server.calls }
        assertEquals("", prefs.userToken)
        assertFalse(prefs.logout!!)
        assertFalse(out.isFinishing)
    }
}
