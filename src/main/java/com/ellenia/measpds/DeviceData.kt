package com.ellenia.measpds

import android.bluetooth.BluetoothDevice

/**
 * The instrument picked in DeviceListActivity and the name shown for it; a device without a name
 * is shown with emptyName.
 */
class DeviceData(val device: BluetoothDevice, emptyName: String) {
    val name: String = device.name?.takeIf { it.isNotEmpty() } ?: emptyName
}
