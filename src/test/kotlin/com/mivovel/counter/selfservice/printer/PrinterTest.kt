/*
 * Robolectric tests that follow the printer path end to end. The login screen starts
 * ServicesPrinter, whose static handler turns the messages BixolonPrinter posts into the GlobalVar
 * connection flag, the header printer icon and the status handed to every BaseActivity. The Kiosk
 * rule, the shadow Bluetooth adapter and BixolonPrinter.printed are shared state. Pairing must be
 * set before a connect or search for the printer to be found. The last two tests call
 * BixolonPrinterApi directly to check line wrapping and the column widths of Thai text.
 */
package com.mivovel.counter.selfservice.printer

import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.bixolon.printer.BixolonPrinter
import com.mivovel.counter.selfservice.Kiosk
import com.mivovel.counter.selfservice.Kiosk.Companion.icon
import com.mivovel.counter.selfservice.Kiosk.Companion.texts
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.login.ui.LoginActivity
import com.mivovel.counter.selfservice.manager.BaseActivity
import com.mivovel.counter.selfservice.manager.GlobalVar
import com.mivovel.counter.selfservice.manager.startPrinterService
import com.mivovel.counter.selfservice.printer.update.PrintModel
import com.mivovel.counter.selfservice.printer.update.PrinterWrapper
import com.mivovel.self.inside.printer.ServicesPrinter


import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** A screen that records what BaseActivity hands to setStatusHeaderPrinter. */
class PrinterStateScreen : BaseActivity() {
    /**
     * Holds every status the base class pushes, in call order, so last() is the most recent one.
     */
    val states = mutableListOf<Boolean>()
    override fun setStatusHeaderPrinter(printerConnected: Boolean) {
        states.add(printerConnected)
    }
}

@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    @get:Rule
    val kiosk = Kiosk()

    /**
     * Replaces the bonded-device set of the shadow default adapter. BixolonPrinter reads that set
     * both to connect and to answer a search, so a printer connects only after it has been paired
     * here.
     */
    private fun pair(vararg addresses: String) = shadowOf(BluetoothAdapter.getDefaultAdapter())
        .setBondedDevices(addresses.map { ShadowBluetoothDevice.newInstance(it) }.toSet())

    @Test
    fun loginScreenStartsPrinterServiceThatConnectsPairedPrinter() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A second BaseActivity screen, built to show that the connection status reaches screens
        // other than the one that started the service.
        val watcher = Robolectric.buildActivity(PrinterStateScreen::class.java).setup().get()
        // Peeking leaves the intent in the queue. The later nextStartedService reads one
        // ServicesPrinter intent either way.
        assertEquals(ServicesPrinter::class.java.name, shadowOf(login).peekNextStartedService().component!!.className)
        assertEquals(R.drawable.ic_printer_off, login.icon(R.id.ivStatusPrint))

        Kiosk.runPrinterService(login)
        // A connect that finds a paired device sets the state to connected, and the service's
        // handler then sets this flag and the icon.
        assertTrue(GlobalVar.isConnectPrinter())
        assertEquals(R.drawable.ic_printer_on, login.icon(R.id.ivStatusPrint))
        assertEquals(true, watcher.states.last())

        // the info print posted on EventBus reaches the handle the service created (tickets: SelectServiceTest)
        EventBus.getDefault().post(PrinterWrapper(listOf(PrintModel.CheckInfoPrinter)))
        assertTrue(texts().contains(login.getString(R.string.txt_printer) + " "))
        // The cut comes last, which shows the whole info job ran. BixolonPrinter records steps
        // only while connected.
        assertEquals("cutPaper", BixolonPrinter.printed.last().kind)
        startPrinterService(login)
        assertEquals(ServicesPrinter::class.java.name, shadowOf(login).nextStartedService.component!!.className)
    }

    @Test
    fun serviceFollowsThePrinterMessages() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // no paired printer: not connected; the search, repeated each second, finds them once paired
        Kiosk.runPrinterService(login, *emptyArray())
        assertFalse(GlobalVar.isConnectPrinter())
        pair("00:00:00:00:00:0A", "00:00:00:00:00:0B")
        // Advances the clock one second before each check, so that the repeating search runs until
        // it finds the newly paired devices.
        Kiosk.waitFor { Kiosk.idleFor(1); GlobalVar.isConnectPrinter() }
        val api = ServicesPrinter.getBixolonPrinterApi(login)!!
        // Sorted because bondedDevices is a set with no defined order.
        assertEquals(listOf("00:00:00:00:00:0A", "00:00:00:00:00:0B"), api.pairedPrinters.sorted())
        assertTrue(GlobalVar.isConnectPrinter())

        // Reads the private static handler by reflection, so the test can post the same message
        // codes the printer posts.
        val handler = ServicesPrinter::class.java.getDeclaredField("mHandler").apply { isAccessible = true }.get(null) as Handler
        fun send(what: Int, arg1: Int = 0, obj: Any? = null, toast: String = "") {
            // Each message carries a "toast" string in its data bundle. The loop is idled at once,
            // so the handler has run before the next assertion.
            handler.obtainMessage(what, arg1, 0, obj).apply { data = Bundle().apply { putString("toast", toast) } }.sendToTarget()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // a device set while connected is ignored
        send(7, obj = setOf(ShadowBluetoothDevice.newInstance("00:00:00:00:00:0C")))
        assertEquals(2, api.pairedPrinters.size)
        // state none: disconnected, icon off
        api.disconnect()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(GlobalVar.isConnectPrinter())
        assertEquals(R.drawable.ic_printer_off, login.icon(R.id.ivStatusPrint))
        // a lost connection reconnects to the first recorded printer; connecting (1/1) is not connected
        send(5, toast = " device connection was lost ")
        assertTrue(GlobalVar.isConnectPrinter())
        // State 1 lies between none (0) and connected (2), and the handler clears the connected
        // flag for it.
        send(1, arg1 = 1)
        assertFalse(GlobalVar.isConnectPrinter())

        // the service built again (each ticket screen starts it) makes a new handle, which connects;
        // disconnecting a handle ends its search, so nothing connects again
        Kiosk.runPrinterService(login)
        val again = ServicesPrinter.getBixolonPrinterApi(login)!!
        // A new service run creates a fresh handle instead of reusing the old one.
        assertNotSame(api, again)
        assertTrue(GlobalVar.isConnectPrinter())
        again.disconnect()
        // Three one-second steps with short real pauses give a repeating search every chance to
        // reconnect. The flag stays off, which shows the disconnect ended it.
        repeat(3) { Kiosk.idleFor(1); Thread.sleep(50) }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(GlobalVar.isConnectPrinter())
    }

    @Test
    fun printTextWrapsAt42CharsOnTheLastSpace() {
        pair("00:11:22:33:44:55")
        // Built straight on a main-looper handler, with no service in between. resume then
        // connects to the device paired just above.
        val api = BixolonPrinterApi(Handler(Looper.getMainLooper()), Kiosk.app)
        api.resume()
        val sentence = "Please wait for your number to be called at the counter on the second floor"
        api.printText(sentence, BixolonPrinter.ALIGNMENT_CENTER, 0)
        // The wrap is at the last space that fits 42 characters. "called" ends at column 40 and "
        // at" would reach 43, so the first piece stops there and gets a newline.
        assertEquals(listOf("Please wait for your number to be called\n", "at the counter on the second floor"), texts())

        BixolonPrinter.printed.clear()
        api.printText("x".repeat(50), 0, 0)
        api.printText("short", 0, 0)
        // With no space, the text is cut hard at 42 and the remaining 8 characters follow. A text
        // shorter than 42 stays one piece with no newline.
        assertEquals(listOf("x".repeat(42) + "\n", "x".repeat(8), "short"), texts())

        BixolonPrinter.printed.clear()
        // The BixolonPrinterApi in the other package wraps 50 characters the same way.
        com.mivovel.self.inside.printer.BixolonPrinterApi(Handler(Looper.getMainLooper()), Kiosk.app).apply { resume() }
            .printText("x".repeat(50), 0, 0)
        assertEquals(listOf("x".repeat(42) + "\n", "x".repeat(8)), texts())
    }

    @Test
    fun printedWidthSkipsThaiMarks() {
        val companion = BixolonPrinterApi.Companion
        // Calls a private companion method by name through reflection, passing the arguments as
        // they are.
        fun call(name: String, vararg args: Any) = companion.javaClass.declaredMethods.first { it.name == name }
            .apply { isAccessible = true }.invoke(companion, *args)
        assertEquals(3, call("getLength", "abc"))
        // ที่นี่: two consonants, each with a vowel and a tone mark above
        assertEquals(2, call("getLength", "\u0e17\u0e35\u0e48\u0e19\u0e35\u0e48"))
        // Pads to 4 columns. The text takes one column, so three spaces follow.
        assertEquals("\u0e01\u0e35   ", call("printTextLeft", "\u0e01\u0e35", 4))
    }
}
