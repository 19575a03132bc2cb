// Stand-in for the Bixolon printer SDK (com.bixolon.printer), which no registry serves: a plain
// stand-in for the device, written from this app's callers (ServicesPrinter, both
// BixolonPrinterApi). It connects to a paired Bluetooth device, reports to the handler with the
// message codes ServicesPrinter reads, and keeps what it was asked to print in [printed].
package com.bixolon.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper

@Suppress("UNUSED_PARAMETER")
class BixolonPrinter(context: Context, private val handler: Handler, looper: Looper?) {

    /**
     * One step the printer was asked to do. kind is "text", "bitmap", "lineFeed", "cutPaper",
     * "kickOutDrawer", "singleByteFont" or "doubleByteFont"; size is the text size, the bitmap
     * width, the lines fed, the drawer pin or the font.
     */
    data class Printed(
        val kind: String,
        val text: String? = null,
        val bitmap: Bitmap? = null,
        val alignment: Int = 0,
        val attribute: Int = 0,
        val size: Int = 0
    )

    private var state = STATE_NONE
    private var address: String? = null

    /**
     * Reports the paired Bluetooth devices (a Set of BluetoothDevice), or null when there are none.
     */
    fun findBluetoothPrinters() {
        val devices = pairedDevices()
        send(MESSAGE_BLUETOOTH_DEVICE_SET, obj = if (devices.isEmpty()) null else devices)
    }

    /**
     * Connects to the printer used last, else to the first paired device.
     */
    fun connect() {
        connect(address ?: pairedDevices().firstOrNull()?.address)
    }

    /**
     * Connects when the address is a paired device's; otherwise the state is reported as none.
     */
    fun connect(address: String?) {
        val device = pairedDevices().firstOrNull { it.address == address }
        if (device == null) {
            state = STATE_NONE
            send(MESSAGE_STATE_CHANGE, STATE_NONE)
            return
        }
        this.address = device.address
        state = STATE_CONNECTED
        val name = try {
            device.name
        } catch (e: SecurityException) {
            null
        }
        send(MESSAGE_DEVICE_NAME, data = Bundle().apply { putString("device_name", name ?: device.address) })
        send(MESSAGE_STATE_CHANGE, STATE_CONNECTED)
    }

    fun disconnect() {
        if (state != STATE_NONE) {
            state = STATE_NONE
            send(MESSAGE_STATE_CHANGE, STATE_NONE)
        }
    }

    fun setSingleByteFont(font: Int) = print(Printed("singleByteFont", size = font))

    fun setDoubleByteFont(font: Int) = print(Printed("doubleByteFont", size = font))

    fun printText(text: String?, alignment: Int, attribute: Int, size: Int, checkStatus: Boolean) {
        if (text != null) print(Printed("text", text, alignment = alignment, attribute = attribute, size = size))
    }

    fun printBitmap(bitmap: Bitmap?, alignment: Int, width: Int, level: Int, checkStatus: Boolean) {
        if (bitmap != null) print(Printed("bitmap", bitmap = bitmap, alignment = alignment, size = width))
    }

    fun lineFeed(lines: Int, checkStatus: Boolean) = print(Printed("lineFeed", size = lines))

    fun cutPaper(checkStatus: Boolean) = print(Printed("cutPaper"))

    fun kickOutDrawer(pin: Int) = print(Printed("kickOutDrawer", size = pin))

    // A printer that is not connected prints nothing.
    private fun print(step: Printed) {
        if (state == STATE_CONNECTED) printed.add(step)
    }

    @Suppress("DEPRECATION")
    private fun pairedDevices(): Set<BluetoothDevice> = try {
        BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.toSet() ?: emptySet()
    } catch (e: SecurityException) {
        emptySet()
    }

    private fun send(what: Int, arg1: Int = 0, obj: Any? = null, data: Bundle? = null) {
        val message = handler.obtainMessage(what, arg1, 0, obj)
        if (data != null) message.data = data
        message.sendToTarget()
    }

    companion object {
        const val ALIGNMENT_CENTER = 1

        // Message codes and states, as ServicesPrinter reads them
        private const val MESSAGE_STATE_CHANGE = 1
        private const val MESSAGE_DEVICE_NAME = 4
        private const val MESSAGE_BLUETOOTH_DEVICE_SET = 7
        private const val STATE_NONE = 0
        private const val STATE_CONNECTED = 2

        /** What every printer was asked to print while connected, in order. */
        val printed: MutableList<Printed> = mutableListOf()
    }
}
