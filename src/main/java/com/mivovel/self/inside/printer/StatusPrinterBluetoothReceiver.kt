/*
 * Passes each non-null broadcast to one static listener, reporting GlobalVar's printer-connected
 * flag rather than anything read from the intent. isConnected returns the same flag for direct
 * reads.
 */
package com.mivovel.self.inside.printer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.mivovel.counter.selfservice.manager.GlobalVar

class StatusPrinterBluetoothReceiver : BroadcastReceiver() {
    interface StatusPrinterBluetoothReceiverListener {
        fun onBluetoothConnectionChanged(isConnected: Boolean)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (null != intent) {
            if (Companion.statusPrinterBluetoothReceiverListener != null) {
                Companion.statusPrinterBluetoothReceiverListener!!
                    .onBluetoothConnectionChanged(GlobalVar.isConnectPrinter())
            }
        }
    }

    companion object {

        /**
         * Holds one listener at a time, so assigning a new one replaces the previous one; while it
         * is null, broadcasts are ignored.
         */
        var statusPrinterBluetoothReceiverListener: StatusPrinterBluetoothReceiverListener? = null

        val isConnected: Boolean
            get() = GlobalVar.isConnectPrinter()
    }
}
