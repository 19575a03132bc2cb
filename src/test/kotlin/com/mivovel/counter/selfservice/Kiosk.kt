package com.mivovel.counter.selfservice

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.test.core.app.ApplicationProvider

import com.bixolon.printer.BixolonPrinter
import com.mivovel.counter.selfservice.confirmAppointment.ui.ConfirmAppointmentActivity
import com.mivovel.counter.selfservice.login.ui.LoginActivity
import com.mivovel.counter.selfservice.manager.GlobalVar
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.model.CheckAppointmentQueueResponse
import com.mivovel.counter.selfservice.model.SubmitQueueRequest
import com.mivovel.self.inside.printer.ServicesPrinter
import com.mivovel.self.kotlinmvp.ApiClient
import com.mivovel.self.kotlinmvp.ApiInterface
import com.mivovel.stub.QueueServer

import java.io.File
import java.time.Duration

import org.greenrobot.eventbus.EventBus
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
        for ((type, name) in listOf(ServicesPrinter::class.java to "mHandler", ServicesPrinter::class.java to "bixolonPrinterApi",
                EventBus::class.java to "defaultInstance"))
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        BixolonPrinter.printed.clear()
        server = QueueServer.start(File("stubs/com/mivovel/stub/queue-server.json"))
    }

    override fun after() = server.stop()

    companion object {
        val app: Application get() = ApplicationProvider.getApplicationContext()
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

        fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

        /**
         * Logs in as staff01 at [board] on the login screen, which then closes as Android closes a
         * finished screen; its next started activity is the screen after login.
         */
        fun login(board: String): LoginActivity {
            val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
            val login = controller.get()
            shadowOf(login).nextStartedActivity // the storage permission request: the system grants it
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            login.onRequestPermissionsResult(0, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
            waitFor { prefs.languageResponse != null && prefs.languageMaster!!.lstLanguage.size > 1 && "\"th\"" in prefs.languageJson!! }
            login.findViewById<EditText>(R.id.usernameEditText).setText("staff01")
            login.findViewById<EditText>(R.id.passwordEditText).setText("pass01")
            login.findViewById<EditText>(R.id.pincodeEditText).setText(board)
            login.findViewById<Button>(R.id.loginButton).performClick()
            waitFor { login.isFinishing }
            controller.pause().stop().destroy()
            return login
        }

        /** Pairs the printers and runs the printer service that [screen] started (or a new one) until its search has run. */
        fun runPrinterService(screen: Activity? = null, vararg addresses: String = arrayOf("00:11:22:33:44:55")) {
            shadowOf(BluetoothAdapter.getDefaultAdapter())
                .setBondedDevices(addresses.map { ShadowBluetoothDevice.newInstance(it) }.toSet())
            val intent = screen?.let { shadowOf(it).nextStartedService } ?: Intent(app, ServicesPrinter::class.java)
            Robolectric.buildService(ServicesPrinter::class.java, intent).create().startCommand(0, 1)
            // onHandleIntent runs on the service's worker thread; the search it starts is posted at uptime 10 s
            val stored = ServicesPrinter::class.java.getDeclaredField("bixolonPrinterApi").apply { isAccessible = true }
            waitFor { stored.get(null) != null }
            idleFor(11)
            if (addresses.isNotEmpty()) waitFor { idleFor(1); GlobalVar.isConnectPrinter() }
        }

        /** Submits a queue for [service] on the server, as the service list does. */
        fun submit(service: String) = ApiClient.getRetrofit(app).create(ApiInterface::class.java)
            .callSubmitQueue(prefs.userToken!!, SubmitQueueRequest(prefs.boardToken!!, "0812345678", "en", service))
            .blockingFirst()

        fun offline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .setActiveNetworkInfo(null)

        /** The confirm screen's Intent for the data file's appointment [code] (AP001 is Somchai Jaidee's). */
        fun appointment(code: String): Intent = Intent(app, ConfirmAppointmentActivity::class.java).putExtra(
            "CheckAppointmentQueueResponse", CheckAppointmentQueueResponse(data_value = "0812345678", first_name = "Somchai",
                last_name = "Jaidee", queue_code = code, queue_date = "2024-03-05", queue_time = "10:30", service_name = "Deposit"))

        fun texts() = BixolonPrinter.printed.filter { it.kind == "text" }.map { it.text }

        fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

        fun Activity.click(id: Int) = findViewById<View>(id).performClick()

        fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

        /** The drawable resource that image [id] shows, e.g. a header's printer or Wi-Fi state. */
        fun View.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

        fun Activity.icon(id: Int) = window.decorView.icon(id)
    }
}
