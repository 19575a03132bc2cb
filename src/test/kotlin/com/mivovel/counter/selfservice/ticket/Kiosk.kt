package com.mivovel.counter.selfservice.ticket

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.bixolon.printer.BixolonPrinter
import com.mivovel.counter.selfservice.R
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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Set-up shared by the ticket, confirm-appointment and header tests. */
object Kiosk {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = Prefs(app)

    /** Starts the server stand-in; clears what the test JVM keeps but a new app process would not. */
    fun start(): QueueServer {
        GlobalVar.instance = null
        GlobalVar.getInstance(app)
        for ((type, field) in listOf(ServicesPrinter::class.java to "bixolonPrinterApi", EventBus::class.java to "defaultInstance"))
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        BixolonPrinter.printed.clear()
        return QueueServer.start(File("stubs/com/mivovel/stub/queue-server.json"))
    }

    /** Lets IO work finish and runs what it posts to the main thread, until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Logs in on the login screen as staff01 at [board], then closes it. */
    fun login(board: String) {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = controller.get()
        for ((id, text) in listOf(R.id.usernameEditText to "staff01", R.id.passwordEditText to "pass01", R.id.pincodeEditText to board))
            login.findViewById<EditText>(id).setText(text)
        login.findViewById<View>(R.id.loginButton).performClick()
        waitFor { login.isFinishing }
        controller.pause().stop().destroy()
    }

    /** Submits a queue for [service] on the server, as the service list does. */
    fun submit(service: String) = ApiClient.getRetrofit(app).create(ApiInterface::class.java)
        .callSubmitQueue(prefs.userToken!!, SubmitQueueRequest(prefs.boardToken!!, "0812345678", "en", service))
        .blockingFirst()

    /** Pairs a printer and lets ServicesPrinter find and connect it. */
    fun connectPrinter() {
        shadowOf(BluetoothAdapter.getDefaultAdapter())
            .setBondedDevices(setOf(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")))
        Robolectric.buildService(ServicesPrinter::class.java).create().startCommand(0, 1)
        waitFor { idleFor(1); GlobalVar.isConnectPrinter() }
    }

    fun offline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        .setActiveNetworkInfo(null)

    /** The confirm screen's Intent for the data file's appointment [code] (AP001 is Somchai Jaidee's). */
    fun appointment(code: String): Intent = Intent(app, ConfirmAppointmentActivity::class.java).putExtra(
        "CheckAppointmentQueueResponse", CheckAppointmentQueueResponse(data_value = "0812345678", first_name = "Somchai",
            last_name = "Jaidee", queue_code = code, queue_date = "2024-03-05", queue_time = "10:30", service_name = "Deposit"))

    fun printed() = BixolonPrinter.printed.mapNotNull { it.text }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
}
