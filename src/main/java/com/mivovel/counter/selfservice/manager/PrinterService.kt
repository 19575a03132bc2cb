/*
 * Start and stop ServicesPrinter with an explicit Intent that carries no extras; calling stop and
 * then start restarts it.
 */
package com.mivovel.counter.selfservice.manager

import android.content.Context
import android.content.Intent

import com.mivovel.self.inside.printer.ServicesPrinter

fun startPrinterService(context: Context) {
    context.startService(Intent(context, ServicesPrinter::class.java))
}

fun stopPrinterService(context: Context) {
    context.stopService(Intent(context, ServicesPrinter::class.java))
}
