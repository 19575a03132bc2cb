package com.mivovel.counter.selfservice

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText

import androidx.test.core.app.ApplicationProvider

import com.bixolon.printer.BixolonPrinter
import com.mivovel.counter.selfservice.login.ui.LoginActivity
import com.mivovel.counter.selfservice.manager.GlobalVar
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.self.inside.printer.ServicesPrinter
import com.mivovel.stub.QueueServer

import java.io.File
import java.time.Duration

import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Test helpers: each test as a new process with the server stand-in, a real login, the printer service. */
class Kiosk : ExternalResource() {
    lateinit var server: QueueServer

    // the app's statics outlive a Robolectric test: start as a new process
    override fun before() {
        GlobalVar.instance = null
        GlobalVar.getInstance(app)
        for (name in listOf("mHandler", "bixolonPrinterApi"))
            ServicesPrinter::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        BixolonPrinter.printed.clear()
        server = QueueServer.start(File("stubs/com/mivovel/stub/queue-server.json"))
    }

    override fun after() = server.stop()

    companion object {
        val app: Context get() = ApplicationProvider.getApplicationContext()
        val prefs get() = Prefs(app)

        /** Lets the IO threads work and the main looper run until the condition holds (10 s at most). */
        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "condition not met in time" }
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }

        /** Logs in as staff01 on the login screen; its next started activity is the screen after login. */
        fun login(board: String): LoginActivity {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            shadowOf(login).nextStartedActivity // the storage permission request: the system grants it
            shadowOf(login.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            login.onRequestPermissionsResult(0, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
            waitFor { prefs.languageResponse != null && prefs.languageMaster!!.lstLanguage.size > 1 && "\"th\"" in prefs.languageJson!! }
            login.findViewById<EditText>(R.id.usernameEditText).setText("staff01")
            login.findViewById<EditText>(R.id.passwordEditText).setText("pass01")
            login.findViewById<EditText>(R.id.pincodeEditText).setText(board)
            login.findViewById<Button>(R.id.loginButton).performClick()
            waitFor { shadowOf(login).peekNextStartedActivity() != null }
            return login
        }

        /** Pairs the printers and runs the printer service the screen started until its search has run. */
        fun runPrinterService(screen: Activity, vararg addresses: String = arrayOf("00:11:22:33:44:55")) {
            shadowOf(BluetoothAdapter.getDefaultAdapter())
                .setBondedDevices(addresses.map { ShadowBluetoothDevice.newInstance(it) }.toSet())
            val intent = shadowOf(screen).nextStartedService
            val service = Robolectric.buildService(ServicesPrinter::class.java, intent).create().get()
            // on the main thread: the worker's looper would race the test
            ServicesPrinter::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, intent)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        }

        fun texts() = BixolonPrinter.printed.filter { it.kind == "text" }.map { it.text }
    }
}
