package com.mivovel.self.inside.printer

import android.bluetooth.BluetoothAdapter

object BluetoothUtil {
    /**
     * Turns the Bluetooth adapter on when the device has one and it is off.
     */
    fun startBluetooth() {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        if (!adapter.isEnabled) {
            adapter.enable()
        }
    }
}
