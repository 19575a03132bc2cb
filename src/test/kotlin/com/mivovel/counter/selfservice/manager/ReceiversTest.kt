/*
 * Covers three broadcast paths on the application context. The login header's internet icon
 * follows connectivity broadcasts. The Bluetooth printer status receiver reports GlobalVar's
 * printer flag to a static listener. BroadcastReceiverObservable emits matching broadcasts until
 * it is disposed. setNetwork swaps the shadow ConnectivityManager's active network, sends
 * CONNECTIVITY_ACTION and idles the main looper so receivers run before the assertions. The header
 * test starts the queue server from its JSON file and stops it in finally, so a failed assertion
 * still stops it.
 */
package com.mivovel.counter.selfservice.manager

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.widget.ImageView

import androidx.test.core.app.ApplicationProvider

import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.login.ui.LoginActivity
import com.mivovel.self.inside.printer.StatusPrinterBluetoothReceiver
import com.mivovel.stub.QueueServer

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    private fun setNetwork(connected: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The fake network is Wi-Fi with subtype 0 and is available. The flag chooses its
        // connected or disconnected state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true,
            if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // sendBroadcast only queues delivery; idling the main looper runs the receivers.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun headerIconFollowsTheConnectivityBroadcast() {
        val server = QueueServer.start(File("stubs/com/mivovel/stub/queue-server.json"))
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            val icon = login.findViewById<ImageView>(R.id.ivStatusInternet)
            setNetwork(false)
            // createdFromResId shows which drawable resource the icon was last given.
            assertEquals(R.drawable.ic_wifi_off, shadowOf(icon.drawable).createdFromResId)
            setNetwork(true)
            assertEquals(R.drawable.ic_wifi_on, shadowOf(icon.drawable).createdFromResId)
        } finally {
            server.stop()
        }
    }

    @Test
    fun statusReceiverTellsThePrinterStateAndPrinterReceiversAcceptAnyBroadcast() {
        val told = mutableListOf<Boolean>()
        // The listener is static, so it is set here and reset to null afterwards to keep other
        // tests from seeing it.
        StatusPrinterBluetoothReceiver.statusPrinterBluetoothReceiverListener =
            object : StatusPrinterBluetoothReceiver.StatusPrinterBluetoothReceiverListener {
                override fun onBluetoothConnectionChanged(isConnected: Boolean) { told.add(isConnected) }
            }
        GlobalVar.setConnectPrinter(true)
        // An empty intent and an "any" intent each report the current printer flag, while a null
        // intent reports nothing. That gives exactly [true, false].
        StatusPrinterBluetoothReceiver().onReceive(app, Intent())
        GlobalVar.setConnectPrinter(false)
        StatusPrinterBluetoothReceiver().onReceive(app, Intent("any"))
        StatusPrinterBluetoothReceiver().onReceive(app, null)
        StatusPrinterBluetoothReceiver.statusPrinterBluetoothReceiverListener = null
        assertEquals(listOf(true, false), told)

        // Both printer receivers get a null intent, an empty intent and one with isPrintOrder.
        // There is no assertion, so the test passes as long as none of them throws.
        for (intent in listOf(null, Intent(), Intent().putExtra("isPrintOrder", true))) {
            com.mivovel.self.inside.printer.BroadcastPrinter().onReceive(app, intent)
            com.mivovel.counter.selfservice.printer.BroadcastPrinter().onReceive(app, intent)
        }
    }

    @Test
    fun observableEmitsEachMatchingBroadcastUntilDisposed() {
        val got = mutableListOf<String?>()
        // Only PING actions are emitted, in send order. After dispose, no emission arrives and no
        // receiver for PING remains registered.
        val disposable = BroadcastReceiverObservable.create(app, IntentFilter("PING")).subscribe { got.add(it.action) }
        app.sendBroadcast(Intent("PING"))
        app.sendBroadcast(Intent("OTHER"))
        app.sendBroadcast(Intent("PING"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("PING", "PING"), got)

        disposable.dispose()
        app.sendBroadcast(Intent("PING"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, got.size)
        assertTrue(shadowOf(app as Application).registeredReceivers.none { it.intentFilter.hasAction("PING") })
    }
}
