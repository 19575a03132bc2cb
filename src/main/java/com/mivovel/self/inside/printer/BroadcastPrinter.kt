/*
 * Receives broadcasts and reads the isPrintOrder and isPrintSummary boolean extras, each
 * defaulting to false when missing; a null intent or one with no extras skips both reads.
 */
package com.mivovel.self.inside.printer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BroadcastPrinter : BroadcastReceiver() {
    private val TAG = "BroadcastPrinter"
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null) {
            intent.extras?.getBoolean("isPrintOrder", false)
            intent.extras?.getBoolean("isPrintSummary", false)
        }
    }
}
