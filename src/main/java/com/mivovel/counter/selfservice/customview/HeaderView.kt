/*
 * A header bar view that shows network and printer status icons, the board location and the app
 * version, and offers two long-press shortcuts. Construction inflates the layout and hooks a
 * logout confirmation to the version text and a printer settings dialog to the print text. It also
 * subscribes to connectivity broadcasts, which drive the wifi icon until the view is detached. The
 * host sets the printer icon through setStatusHeaderPrinter and must call setBoardDetail to fill
 * the location and version from Prefs and BaseUrl.
 */
package com.mivovel.counter.selfservice.customview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.os.Handler
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.login.ui.LoginActivity
import com.mivovel.counter.selfservice.manager.BroadcastReceiverObservable
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.manager.network.BaseUrl
import com.mivovel.counter.selfservice.manager.startPrinterService
import com.mivovel.counter.selfservice.manager.stopPrinterService
import com.mivovel.counter.selfservice.printer.update.PrintModel
import com.mivovel.counter.selfservice.printer.update.PrinterWrapper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.InetAddress
import java.net.UnknownHostException

import org.greenrobot.eventbus.EventBus

class HeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {
    /**
     * Holds the last connectivity value delivered by the subscription in init, so callers can read
     * it without querying the system.
     */
    var isConnectWIFI = false
        private set

    private val prefs by lazy { Prefs(context) }

    /**
     * The setter swaps the printer icon and then stores the flag, so assigning the same value
     * again still refreshes the image.
     */
    var isPrinterConnected: Boolean = false
        set(value) {
            findViewById<ImageView>(R.id.ivStatusPrint).setImageResource(if (value) R.drawable.ic_printer_on else R.drawable.ic_printer_off)
            field = value
        }
    val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
    private var disposable: Disposable? = null

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.layout_header, this, true)

        findViewById<TextView>(R.id.tvVersion).setOnLongClickListener {

            // The dialog appears only while a user token is stored, but the long press is reported
            // as handled in every case.
            if (prefs.userToken != "") {
                val alertDialog = AlertDialog.Builder(context)
                alertDialog.setTitle(context.resources.getString(R.string.logout_detail))
                alertDialog.setPositiveButton(context.resources.getString(R.string.logout_ok)) { _, _ ->
                    val intent = Intent(context, LoginActivity::class.java)
                    // NEW_TASK lets the login screen start even when this view's context is not an
                    // Activity; an Activity context is also finished.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    if (context is Activity)
                        context.finish()

                    prefs.logout = true
                    // Clearing the location name makes the next setBoardDetail call hide the
                    // location icon.
                    prefs.locationName = ""
                }

                alertDialog.setNegativeButton(context.resources.getString(R.string.logout_cancel)) { _, _ ->

                }

                alertDialog.show()
            }

            true
        }

        findViewById<TextView>(R.id.printTextview).setOnLongClickListener {
            // The dialog reports a string: "checkInfo" posts a printer-info request on the
            // EventBus, and any other value restarts the printer service.
            DialogPrinterSetting(context, listener = {

                if (it == "checkInfo") {
                    EventBus.getDefault().post(printInfo())
                } else {
                    stopPrinterService(context)

                    // The start waits one second after the stop rather than following it
                    // immediately.
                    Handler().postDelayed({
                        startPrinterService(context)
                    }, 1000)
                }
            }).show()
            true
        }

        // startWith emits one dummy Intent so the icon is set from the current state at once; map
        // ignores the intent and asks ConnectivityManager directly, and distinctUntilChanged drops
        // repeats, so the icon changes only when the value flips.
        disposable = BroadcastReceiverObservable.create(
            context,
            filter
        ).startWith(Intent())
            .map { status(context = context) }
            .distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { networkInfo ->

                isConnectWIFI = networkInfo
                if (isConnectWIFI)
                    findViewById<ImageView>(R.id.ivStatusInternet).setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_wifi_on
                        )
                    )
                else {
                    findViewById<ImageView>(R.id.ivStatusInternet).setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_wifi_off
                        )
                    )
                }
            }
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregisters the connectivity receiver when the screen goes.
        disposable?.dispose()
    }

    fun setStatusHeaderPrinter(isPrinterConnected: Boolean) {
        this.isPrinterConnected = isPrinterConnected
    }

    /**
     * Returns true only when an active network exists and reports connected; with no active
     * network the null check gives false.
     */
    fun status(context: Context): Boolean {
        val cm = context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        return activeNetwork?.isConnected == true
    }

    /**
     * The name lookup blocks until it resolves; an unresolvable host returns false, and other
     * exceptions reach the caller.
     */
    fun isInternetAvailable(): Boolean {
        return try {
            val ipAddr: InetAddress = InetAddress.getByName("www.google.com")
            !ipAddr.equals("")
        } catch (e: UnknownHostException) {
            false
        }
    }

    fun setBoardDetail() {

        findViewById<ImageView>(R.id.ivLocation).visibility =
            if (prefs.locationName == "") View.GONE else View.VISIBLE

        findViewById<TextView>(R.id.tvBoardLocation).text = prefs.locationName
        if (prefs.locationName == "") {
            findViewById<ImageView>(R.id.ivLocation).visibility = View.GONE
        }

        // For "V" the build suffix is stripped: replaceBefore("(", "") turns "1.0.4(12)" into
        // "(12)", and removing that leaves "V 1.0.4".
        if (BaseUrl.versionName == "V") {
            // Show the version without the build number in parentheses
            findViewById<TextView>(R.id.tvVersion).text =
                BaseUrl.versionName + " " + "1.0.4(12)".replace(
                    "1.0.4(12)".replaceBefore(
                        "(",
                        ""
                    ), ""
                )
        } else
            findViewById<TextView>(R.id.tvVersion).text =
                BaseUrl.versionName + " " + "1.0.4(12)"

    }

    /**
     * Builds a one-entry job list holding CheckInfoPrinter, which the printer dialog's "checkInfo"
     * choice posts.
     */
    private fun printInfo(): PrinterWrapper {
        val printModels = arrayListOf<PrintModel>()
        printModels.add(PrintModel.CheckInfoPrinter)
        return PrinterWrapper(printModels)
    }

}
