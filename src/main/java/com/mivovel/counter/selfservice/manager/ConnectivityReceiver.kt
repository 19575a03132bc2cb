/*
 * Reports connectivity through a single static listener. Only the listener set last is told, and
 * setting null silences reports. isConnected can also be called directly; with no active network
 * it returns false.
 */
package com.mivovel.counter.selfservice.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Tells the one registered listener whether the network is connected on each connectivity change.
 */
class ConnectivityReceiver : BroadcastReceiver() {

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // The Intent is not read. The state is queried fresh, so every broadcast this receiver
        // gets produces a report.
        connectivityReceiverListener?.onNetworkConnectionChanged(isConnected(context))
    }

    companion object {
        /**
         * Static, so it stays in place after the screen that set it is gone, until it is replaced
         * or cleared.
         */
        private var connectivityReceiverListener: ConnectivityReceiverListener? = null

        fun setConnectivityReceiverListener(listener: ConnectivityReceiverListener?) {
            connectivityReceiverListener = listener
        }

        fun isConnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return cm.activeNetworkInfo?.isConnected == true
        }
    }
}
