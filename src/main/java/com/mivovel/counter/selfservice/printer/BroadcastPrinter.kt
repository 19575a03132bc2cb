/*
 * Defines a broadcast receiver that Android calls with a context and possibly null intent per
 * delivered broadcast.
 */
package com.mivovel.counter.selfservice.printer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BroadcastPrinter : BroadcastReceiver() {
    private val TAG = "BroadcastPrinter"
    override fun onReceive(context: Context, intent: Intent?) {
    }
}
