/*
 * A header bar view that shows internet and printer status icons, the saved location name and a
 * version label, and offers logout when the version label is tapped. Network changes reach it
 * through ConnectivityReceiver calling onNetworkConnectionChanged. Printer changes arrive as local
 * "STATUS_PRINT" broadcasts; these are read back from GlobalVar and passed on to a listener held
 * in the companion object, which all instances share. The host must call setBoardDetail to fill in
 * the location and version, because the constructors never do.
 */
package com.mivovel.self.inside.customview

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.login.ui.LoginActivity
import com.mivovel.counter.selfservice.manager.ConnectivityReceiver
import com.mivovel.counter.selfservice.manager.GlobalVar
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.manager.Status
import com.mivovel.self.inside.printer.StatusPrinterBluetoothReceiver

import kotlinx.android.synthetic.main.layout_header.view.*

class HeaderView : LinearLayout, ConnectivityReceiver.ConnectivityReceiverListener {
    private var isOrder = false

    // Created on first access from the view's context and then reused.
    internal val prefs: Prefs by lazy {
        Prefs(this.context)
    }

    private val TAG = "BaseActivity"
    // Kept in a field so the same instance can be unregistered before it is registered again.
    private var statusHeaderBroadcastReceiver: StatusHeaderBroadcastReceiver? = null
    /** return status connect internet */
    var isConnectWIFI: Boolean = false
        private set
    /** return status connect bluetooth */
    var isConnectBT: Boolean = false
        private set

    // Set through the companion's statusPrinterBluetoothReceiverListener, which each STATUS_PRINT
    // broadcast to any HeaderView notifies.
    interface StatusPrinterBluetoothReceiverListener {
        fun onBluetoothConnectionChanged(isConnected: Boolean)
    }


    // Unlike the XML constructor, this one does not read the current states, so both icons show
    // whatever the layout sets until a callback or broadcast arrives.
    constructor(context: Context) : super(context) {
        initialize()
    }

    // The state checks run after initialize because they write to views that only exist once the
    // layout is added there.
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
        checkConnection()
        checkBluetoothConnection()
    }

    // The receiver is created before registerBroadcastReceiver, which registers only a non-null
    // receiver.
    private fun initialize() {
        setConnectivityListener(this)
        ConnectivityReceiver.setConnectivityReceiverListener(this)

        statusHeaderBroadcastReceiver = StatusHeaderBroadcastReceiver()
        registerBroadcastReceiver(context)

        context?.let { GlobalVar.getInstance(it) }

        // The layout is inflated with no root and then added with full width and wrapped height,
        // so these params decide its size. The synthetic view references used below resolve only
        // after this call.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_header, null), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // LocalBroadcastManager delivers only intents sent inside this app through the same
        // manager.
        LocalBroadcastManager.getInstance(this.context!!).registerReceiver(
            ConnectivityReceiver(),
            IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        )

        tvVersion.setOnClickListener {

            // With an empty token, tapping the label does nothing.
            if (this.prefs.userToken.equals("") == false){
                val builder = AlertDialog.Builder(this.context)
                builder.setTitle(context.resources.getString(R.string.app_logout))
                // NEW_TASK lets startActivity work when the context is not an Activity. The host
                // is finished only when it is one, and then the logout flag is set and the
                // location is cleared.
                builder.setPositiveButton(context.resources.getString(R.string.app_ok)) { dialog, which ->
                    var intent = Intent(this.context, LoginActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    if (context is Activity) (context as Activity).finish()
                    prefs.logout = true
                    prefs.locationName = ""
                }
                builder.setNegativeButton(context.resources.getString(R.string.app_cancel)) { dialog, which ->
                }
                builder.show()
            }

        }

    }

    private inner class StatusHeaderBroadcastReceiver : BroadcastReceiver() {
        /**
         * The intent's extras are ignored. Any non-null intent makes the view re-read
         * GlobalVar.isConnectPrinter, forward the value to the shared listener and redraw the
         * printer icon.
         */
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.let {
                statusPrinterBluetoothReceiverListener?.onBluetoothConnectionChanged(GlobalVar.isConnectPrinter())
                checkBluetoothConnection(GlobalVar.isConnectPrinter())
            }
        }
    }

    // Unregistering first means repeated calls leave a single registration. The context must be
    // non-null or the !! throws.
    fun registerBroadcastReceiver(context: Context?) {
        if (statusHeaderBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(context!!)
                .unregisterReceiver(statusHeaderBroadcastReceiver!!)
            LocalBroadcastManager.getInstance(context).registerReceiver(
                statusHeaderBroadcastReceiver!!, IntentFilter(
                    "STATUS_PRINT"
                )
            )
        } else {
            registerBroadcastReceiver(context)
        }
    }

    fun unRegisterBroadcastReceiver(context: Context?) {
        if (statusHeaderBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(context!!)
                .unregisterReceiver(statusHeaderBroadcastReceiver!!)

        }
    }

    // Stores the new state and then redraws the internet icon.
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        isConnectWIFI = isConnected
        checkConnection(isConnected)
    }

    // Static across all headers, so the last listener assigned is the one every instance notifies.
    companion object {
        fun isConnected(): Boolean {
            return GlobalVar.isConnectPrinter()
        }

        var statusPrinterBluetoothReceiverListener: StatusPrinterBluetoothReceiverListener? = null
    }

    private fun checkConnection() {
        // isConnectBT keeps the value read here; later printer changes update only the icon.
        this.isConnectWIFI = ConnectivityReceiver.isConnected(this.context)
        checkConnection(isConnectWIFI)
    }

    // Reads StatusPrinterBluetoothReceiver.isConnected, a different source from the
    // GlobalVar.isConnectPrinter value used by the broadcast path.
    private fun checkBluetoothConnection() {
        this.isConnectBT = StatusPrinterBluetoothReceiver.isConnected
        checkBluetoothConnection(isConnectBT)
    }

    fun setConnectivityListener(listener: ConnectivityReceiver.ConnectivityReceiverListener) {
        ConnectivityReceiver.setConnectivityReceiverListener(listener)
    }

    private fun checkConnection(isConnected: Boolean) {
        if (isConnected) {
            ivStatusInternet!!.setImageDrawable(
                ContextCompat.getDrawable(
                    this.context,
                    R.drawable.ic_wifi_on
                )
            )
        } else {
            ivStatusInternet!!.setImageDrawable(
                ContextCompat.getDrawable(
                    this.context,
                    R.drawable.ic_wifi_off
                )
            )
        }


        Log.e(TAG, if (isConnected) "checkConnection TRUE" else "checkConnection FLASE")

    }

    private fun checkBluetoothConnection(isConnected: Boolean) {
        if (isConnected) {
            ivStatusPrint.setImageDrawable(
                ContextCompat.getDrawable(
                    this.context,
                    R.drawable.ic_printer_on
                )
            )
        } else {
            ivStatusPrint.setImageDrawable(
                ContextCompat.getDrawable(
                    this.context,
                    R.drawable.ic_printer_off
                )
            )
        }

    }

    // An empty locationName hides the location icon and leaves the text blank. For example, "Hall
    // A" shows the icon with that text.
    fun setBoardDetail(){

        if(prefs.locationName.equals("")){
            ivLocation.visibility = View.GONE
        }else{
            ivLocation.visibility = View.VISIBLE
        }
        tvBoardLocation.text = prefs.locationName


        if(prefs.locationName.equals("")){
            ivLocation.visibility = View.GONE
        }

        // Status.production shows a "V" prefix; any other value shows "U".
        if(prefs.server == Status.production){
            tvVersion.text = "V1.0.4"
        }else{
            tvVersion.text = "U1.0.4"
        }
    }

}
