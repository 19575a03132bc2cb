/*
 * Lifecycle wiring shared by the screens. onCreate registers a local receiver, and onResume
 * re-reads GlobalVar's printer flag; both pass that flag to setStatusHeaderPrinter, which
 * subclasses override. Because EventBus registration runs from onStart to onStop, PrinterWrapper
 * jobs reach printerQueue only while a screen is started. printerQueue drops every job when no
 * printer is connected. Restring wraps the base context, so resource strings follow the locale set
 * through setDefaultLanguage.
 */
package com.mivovel.counter.selfservice.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.b3nedikt.restring.Restring
import com.bixolon.printer.BixolonPrinter
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.printer.BixolonPrinterApi
import com.mivovel.counter.selfservice.printer.update.PrintModel
import com.mivovel.counter.selfservice.printer.update.PrinterWrapper
import com.mivovel.self.inside.printer.ServicesPrinter

import java.io.File
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Base of every screen: follows the printer state ("STATUS_PRINT"), prints the print jobs posted on
 * EventBus while the screen is shown, moves between screens and applies the language.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * The Intent is not read. Each "STATUS_PRINT" broadcast only makes the screen re-read
     * GlobalVar's current printer flag.
     */
    private val statusPrinterReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            setStatusHeaderPrinter(isBixolonPrinterConnect())
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The context is wrapped before any resource lookup, so Restring supplies every string
        // this screen reads.
        super.attachBaseContext(Restring.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the setup side effect of getInstance is used; the returned instance is ignored.
        GlobalVar.getInstance(applicationContext)
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(statusPrinterReceiver, IntentFilter("STATUS_PRINT"))
    }

    override fun onStart() {
        super.onStart()
        // Pairs with unregister in onStop. A job posted while no screen is started reaches no
        // printerQueue here.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        setStatusHeaderPrinter(isBixolonPrinterConnect())
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate, so LocalBroadcastManager stops holding a destroyed
        // screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusPrinterReceiver)
    }

    /**
     * Empty by default; a screen with a header overrides it to show the printer state.
     */
    open fun setStatusHeaderPrinter(printerConnected: Boolean) {
    }

    /**
     * Uses EventBus's default thread mode, so printing runs on the thread that posted the wrapper.
     */
    @Subscribe
    fun onPrinterWrapper(printerWrapper: PrinterWrapper) {
        printerQueue(printerWrapper, isBixolonPrinterConnect())
    }

    fun nextActivity(intent: Intent, requestCode: Int) {
        startActivityForResult(intent, requestCode)
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
    }

    /**
     * Uses the same forward animation as nextActivity.
     */
    fun previousActivity(intent: Intent, requestCode: Int) {
        nextActivity(intent, requestCode)
    }

    fun finishNoAnim() {
        finish()
        // Called after finish; 0, 0 turns off the closing animation.
        overridePendingTransition(0, 0)
    }

    /**
     * Sets the JVM default locale and Restring's locale but leaves views already shown unchanged.
     */
    fun setDefaultLanguage(languageCode: String) {
        Locale.setDefault(Locale(languageCode))
        Restring.setLocale(Locale(languageCode))
    }

    fun setLanguage(languageCode: String) {
        setDefaultLanguage(languageCode)
        // reword re-applies strings to the views already in the window, so the shown screen
        // switches language without being recreated.
        Restring.reword(window.decorView)
    }

    fun isBixolonPrinterConnect(): Boolean {
        return GlobalVar.isConnectPrinter()
    }

    fun printerQueue(printerWrapper: PrinterWrapper, isBixolon: Boolean) {
        // With no printer the whole list is dropped, not kept for later.
        if (!isBixolon) return
        for (printModel in printerWrapper.list) {
            when (printModel) {
                is PrintModel.PrintReceipt -> {
                    // If no file exists at the path, the logo built into ImageFile is used
                    // instead.
                    val logo = if (File(printModel.logoPrinterPath).exists())
                        BitmapFactory.decodeFile(printModel.logoPrinterPath)
                    else ImageFile().LogoPrinterBitmap()
                    BixolonPrinterApi.printQueue(this, printModel.submitResponse, logo)
                }
                is PrintModel.CheckInfoPrinter -> {
                    // If ServicesPrinter returns no printer API, this job is skipped and the loop
                    // moves on to the next one.
                    val printerApi = ServicesPrinter.getBixolonPrinterApi(applicationContext) ?: continue
                    printerApi.printText(
                        getString(R.string.txt_printer) + " " + Prefs(this).printerName,
                        BixolonPrinter.ALIGNMENT_CENTER,
                        0
                    )
                    // Feeds six lines and then cuts the paper; each call is skipped when
                    // getBixolonPrinterApi returns null.
                    printerApi.getBixolonPrinterApi()?.lineFeed(6, false)
                    printerApi.getBixolonPrinterApi()?.cutPaper(true)
                }
            }
        }
    }
}
