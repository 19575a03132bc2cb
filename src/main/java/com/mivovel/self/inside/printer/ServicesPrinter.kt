/*
 * Runs an IntentService that keeps one shared Bixolon printer API and a Handler that turns the
 * API's messages into printer connection state. Building an instance clears the shared handler,
 * disconnects any existing API and installs a new callback. onHandleIntent then creates the API
 * bound to that handler. The callback records the connected state on the API and in GlobalVar,
 * broadcasts STATUS_PRINT locally, collects paired Bluetooth addresses, and calls connect on the
 * first collected address when the connection is lost or fails. While no API is stored, the
 * companion getter builds a new, unstored instance on every call.
 */
package com.mivovel.self.inside.printer

import android.app.IntentService
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.util.Log
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mivovel.counter.selfservice.manager.GlobalVar
import com.mivovel.counter.selfservice.printer.BixolonPrinterApi

class ServicesPrinter : IntentService(ServicesPrinter::class.java.getName()) {

    private val TAG = "ServicesPrinter"
    /**
     * Set only when this instance's constructor disconnected a previously shared API, so
     * onHandleIntent replaces that API even though it is non-null; onHandleIntent clears it after
     * the replacement.
     */
    private var apiDisconnected = false

    /**
     * mHandler and bixolonPrinterApi live in the companion, so building any instance drops the old
     * handler and disconnects the shared API before a new handler is made; onHandleIntent then
     * builds the API anew for the new handler.
     */
    init {
        try {
            // Clearing first makes the null check below pass in every constructor, so each new
            // instance installs its own callback instead of reusing the previous one.
            mHandler = null
            if (bixolonPrinterApi != null) {
                bixolonPrinterApi!!.disconnect()
                apiDisconnected = true
            }
            if (mHandler == null) {
                // The connected flag stays false until a STATE_CONNECTED message arrives; while it
                // is false, message 7 is allowed to collect paired devices and connect.
                GlobalVar.setConnectPrinter(false)
                // Handler(Callback) binds to the Looper of the thread running the constructor, so
                // every callback below runs on that thread.
                mHandler = Handler(Handler.Callback { msg ->
                    when (msg.what) {
                        // BixolonPrinter.MESSAGE_STATE_CHANGE
                        1 -> {
                            Log.i("Handler", "BixolonPrinter.MESSAGE_STATE_CHANGE")
                            // arg1 holds the new state: 2 marks the printer connected and ready,
                            // while 1 and 0 both mark it disconnected and loading.
                            when (msg.arg1) {
                                // BixolonPrinter.STATE_CONNECTED
                                2 -> {
                                    Log.i("Handler", "BixolonPrinter.STATE_CONNECTED")
                                    updateStatusPrinter(true)
                                    // Of the statuses passed to setStatusPrinter, only READY has
                                    // any effect: it writes the inner printer back onto the shared
                                    // API.
                                    setStatusPrinter(BixolonPrinterApi.STATUS_PRINTERREADY)
                                }
                                // BixolonPrinter.STATE_CONNECTING
                                1 -> {
                                    Log.i("Handler", "BixolonPrinter.STATE_CONNECTING")
                                    updateStatusPrinter(false)
                                    setStatusPrinter(BixolonPrinterApi.STATUS_LOADING)
                                }
                                // BixolonPrinter.STATE_NONE
                                0 -> {
                                    Log.i("Handler", "BixolonPrinter.STATE_NONE")
                                    updateStatusPrinter(false)
                                    setStatusPrinter(BixolonPrinterApi.STATUS_LOADING)
                                }
                            }
                        }
                        // process results arrive in arg1
                        3 -> {
                            // Process results in arg1 are only logged, and codes not listed here
                            // are ignored.
                            when (msg.arg1) {
                                10 -> Log.i(
                                    "Handler",
                                    "BixolonPrinter.PROCESS_SET_SINGLE_BYTE_FONT"
                                )
                                11 -> Log.i(
                                    "Handler",
                                    "BixolonPrinter.PROCESS_SET_DOUBLE_BYTE_FONT"
                                )
                                19 -> Log.i(
                                    "Handler",
                                    "BixolonPrinter.PROCESS_DEFINE_NV_IMAGE"
                                )
                                20 -> Log.i(
                                    "Handler",
                                    "BixolonPrinter.PROCESS_REMOVE_NV_IMAGE"
                                )
                                21 -> Log.i(
                                    "Handler",
                                    "BixolonPrinter.PROCESS_UPDATE_FIRMWARE"
                                )
                            }
                        }
                        2 -> Log.i("Handler", "BixolonPrinter.MESSAGE_READ")
                        4 -> Log.i(
                            "Handler",
                            "BixolonPrinter.MESSAGE_DEVICE_NAME - " + msg.data.getString("device_name")!!
                        )
                        5 -> {
                            Log.i(
                                "Handler",
                                "BixolonPrinter.MESSAGE_TOAST - " + msg.data.getString("toast")!!
                            )
                            // The toast extra must be present, because each comparison reads it
                            // again with a non-null assertion; both sides are trimmed and
                            // uppercased, so only case and surrounding spaces may differ.
                            if (msg.data.getString("toast")!!.trim()
                                    .toUpperCase() == "Requested that Bluetooth be enabled".trim()
                                    .toUpperCase()
                            ) {
                                BluetoothUtil.startBluetooth()
                            } else if (msg.data.getString("toast")!!.trim()
                                    .toUpperCase() == "Device connection was lost".trim().toUpperCase()
                            ) {
                                // For a lost or a failed connection, the reconnect targets the
                                // first collected address; get(0) throws on an empty list, so at
                                // least one address must have been collected by message 7.
                                setStatusPrinter(BixolonPrinterApi.STATUS_LOADING)
                                getBixolonPrinterApi(applicationContext)?.getBixolonPrinterApi()?.connect(
                                    getBixolonPrinterApi(
                                        applicationContext
                                    )?.pairedPrinters?.get(0)
                                )
                            } else if (msg.data.getString("toast")!!.trim()
                                    .toUpperCase() == "Unable to connect device".trim().toUpperCase()
                            ) {
                                setStatusPrinter(BixolonPrinterApi.STATUS_LOADING)
                                getBixolonPrinterApi(applicationContext)?.getBixolonPrinterApi()?.connect(
                                    getBixolonPrinterApi(
                                        applicationContext
                                    )?.pairedPrinters?.get(0)
                                )
                            }
                        }
                        7 -> {
                            // Using != true also treats a null flag as not connected.
                            if (GlobalVar.isConnectPrinter() != true) {
                                Log.i("Handler", "BixolonPrinter.MESSAGE_BLUETOOTH_DEVICE_SET")
                                // A null obj means no paired printers were found, so the state is
                                // set to disconnected with the no-paired-printers status.
                                if (msg.obj == null) {
                                    Log.e(
                                        "Handler",
                                        "BixolonPrinterApi.STATUS_THEREARENTPAIREDPRINTERS"
                                    )
                                    updateStatusPrinter(false)
                                    setStatusPrinter(BixolonPrinterApi.STATUS_THEREARENTPAIREDPRINTERS)
                                } else {

                                    // The non-null assertions throw if neither a stored API nor a
                                    // handler exists, or if the API's connected flag is null.
                                    if (!getBixolonPrinterApi(applicationContext)!!.isConnectedPrinter!!) {
                                        Log.e("Handler", "else")
                                        // The cast is unchecked, so obj must really be a set of
                                        // BluetoothDevice; the loop reads only each device's
                                        // address.
                                        var pairedDevices = msg.obj as Set<BluetoothDevice>
                                        for (device in pairedDevices) {
                                            if (getBixolonPrinterApi(applicationContext) != null) {
                                                // Addresses already in the list are skipped, so
                                                // repeated device-set messages add no duplicates,
                                                // and list order follows the set's iteration order.
                                                if (!getBixolonPrinterApi(applicationContext)?.pairedPrinters?.contains(
                                                        device.address
                                                    )!!
                                                ) {
                                                    getBixolonPrinterApi(
                                                        applicationContext
                                                    )?.pairedPrinters?.add(
                                                        device.address
                                                    )
                                                    Log.e("Handler", "else2")
                                                }

                                                // Connect is called only while exactly one address
                                                // is collected. For example, devices A, B and C
                                                // arriving at an empty list cause a connect to A
                                                // during A's turn; after B and C are added, the size
                                                // is 2 and then 3, so no further connect happens.
                                                if (getBixolonPrinterApi(applicationContext)!!.pairedPrinters.size == 1) {
                                                    getBixolonPrinterApi(applicationContext)?.getBixolonPrinterApi()?.connect(
                                                        getBixolonPrinterApi(
                                                            applicationContext
                                                        )?.pairedPrinters?.get(0)
                                                    )
                                                    Log.e("Handler", "else3")
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        8 -> Log.i(
                            "Handler",
                            "BixolonPrinter.MESSAGE_PRINT_COMPLETE"
                        )
                        9 -> Log.i(
                            "Handler",
                            "BixolonPrinter.MESSAGE_COMPLETE_PROCESS_BITMAP"
                        )
                        // A Kotlin when takes the first matching branch, so these named constants
                        // reach their branches only if their values differ from every literal
                        // listed above them.
                        BixolonPrinterApi.MESSAGE_START_WORK -> Log.i(
                            "Handler",
                            "MESSAGE_START_WORK"
                        )
                        BixolonPrinterApi.MESSAGE_END_WORK -> Log.i("Handler", "MESSAGE_END_WORK")
                        10 -> {
                            Log.i("Handler", "BixolonPrinter.MESSAGE_USB_DEVICE_SET")
                        }
                        12 -> {
                            Log.i("Handler", "BixolonPrinter.MESSAGE_NETWORK_DEVICE_SET")
                            if (msg.obj == null) {
                                // The toast appears only when the network device-set message
                                // carries no device object.
                                Toast.makeText(
                                    applicationContext,
                                    "No connectable device",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                    // Returning false lets Handler.handleMessage run as well, and the plain
                    // Handler built here does nothing in it.
                    false
                })
            }
        } catch (e: Exception) {
            // An exception is printed and then ignored, so the instance is still created. If the
            // exception came before the handler was assigned, mHandler stays null and
            // onHandleIntent stores a null API.
            e.printStackTrace()
        }
    }

    /**
     * Only STATUS_PRINTERREADY goes past the null check; other statuses change nothing.
     */
    fun setStatusPrinter(statusPrinter: Int) {
        if (bixolonPrinterApi != null) {
            if (statusPrinter == BixolonPrinterApi.STATUS_PRINTERREADY) {
                val bixolonPrinter = bixolonPrinterApi!!.getBixolonPrinterApi()
                if (bixolonPrinter != null) {
                    bixolonPrinterApi!!.setBixolonPrinterApi(bixolonPrinter)
                }
            }
        } else {
            // Logged for any status, including READY, when no API has been stored yet.
            Log.e(TAG, "NOT CONNECT")
        }
    }

    /**
     * Does nothing when neither a stored API nor a handler exists; otherwise the flag on the API
     * and the one in GlobalVar are always set to the same value before the broadcast.
     */
    private fun updateStatusPrinter(isConnect: Boolean) {
        if (getBixolonPrinterApi(applicationContext) != null) {
            getBixolonPrinterApi(applicationContext)!!.isConnectedPrinter = isConnect
            GlobalVar.setConnectPrinter(isConnect)
            val intent = Intent("STATUS_PRINT")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The broadcast uses LocalBroadcastManager, so only receivers registered inside this
            // process get STATUS_PRINT.
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        }
    }


    /**
     * Runs on the IntentService worker thread and stores the API once per service instance. It
     * stays null if the handler was never built.
     */
    override fun onHandleIntent(intent: Intent?) {
        // Two cases trigger a rebuild: no API exists yet, or this instance disconnected the old
        // one. For example, a second service instance disconnects the first API in its
        // constructor, and its first intent then builds a new API on the new handler.
        if (bixolonPrinterApi == null || apiDisconnected) {
            bixolonPrinterApi =
                if (mHandler != null) BixolonPrinterApi(mHandler!!, applicationContext) else null
            apiDisconnected = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    companion object {

        private var mHandler: Handler? = null

        private var bixolonPrinterApi: BixolonPrinterApi? = null

        /**
         * Returns the stored API when it exists; otherwise it builds a new one from the current
         * handler without storing it, so two calls can return different objects, or null if there
         * is no handler.
         */
        fun getBixolonPrinterApi(context: Context): BixolonPrinterApi? {
            return if (bixolonPrinterApi != null) {
                bixolonPrinterApi
            } else {
                if (mHandler != null) BixolonPrinterApi(mHandler!!, context) else null
            }
        }
    }
}
