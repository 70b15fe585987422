package com.ellenia.measpds

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

/**
 * Lists any paired devices and devices detected in the area after discovery.
 * When a device is chosen by the user, the MAC address of the device is sent
 * back to the parent Activity in the result Intent.
 */
class DeviceListActivity : Activity() {
    /**
     * Rows are built as name + "\n" + address, which the click listener relies on to cut the
     * address back out.
     */
    private lateinit var mNewDevicesArrayAdapter: ArrayAdapter<String>
    // Member fields
    private var mBtAdapter: BluetoothAdapter? = null

    /**
     * Addresses already shown, so repeated ACTION_FOUND broadcasts for one device add only one
     * row.
     */
    private val mNewDevicesSet = HashSet<String>()
    /**
     * Paired addresses, used to keep paired devices out of the discovered list.
     */
    private val mPairedDevicesSet = HashSet<String>()

    private lateinit var newDevicesListView: ListView
    private lateinit var scanButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.device_list)

        // Set result CANCELED in case the user backs out
        setResult(RESULT_CANCELED)

        // Initialize the button to perform device discovery
        scanButton = findViewById(R.id.button_scan)
        // The button stays disabled until ACTION_DISCOVERY_FINISHED re-enables it, so a scan
        // cannot be started twice at once.
        scanButton.setOnClickListener { v ->
            doDiscovery()
            v.isEnabled = false
        }

        // Initialize array adapters. One for already paired devices and
        // one for newly discovered devices
        val pairedDevicesArrayAdapter = ArrayAdapter<String>(this, R.layout.device_name)
        mNewDevicesArrayAdapter = ArrayAdapter<String>(this, R.layout.device_name)

        // Find and set up the ListView for paired devices
        val pairedListView = findViewById<ListView>(R.id.paired_devices).apply {
            adapter = pairedDevicesArrayAdapter
            onItemClickListener = mDeviceClickListener
        }

        // Find and set up the ListView for newly discovered devices
        newDevicesListView = findViewById<ListView>(R.id.new_devices).apply {
            adapter = mNewDevicesArrayAdapter
            onItemClickListener = mDeviceClickListener
        }

        // Register for broadcasts when a device is discovered
        var filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        // One receiver is registered for both actions and unregistered once in onDestroy, which
        // drops both filters.
        this.registerReceiver(mReceiver, filter)

        // Register for broadcasts when discovery has finished
        filter = IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        this.registerReceiver(mReceiver, filter)

        // Get the local Bluetooth adapter
        this.mBtAdapter = BluetoothAdapter.getDefaultAdapter()

        val bluetoothAdapter = mBtAdapter

        // Get a set of currently paired devices
        val pairedDevices: Set<BluetoothDevice>? = bluetoothAdapter!!.bondedDevices

        // If there are paired devices, add each one to the ArrayAdapter
        if (pairedDevices != null && pairedDevices.isNotEmpty()) {
            pairedListView.isEnabled = true
            findViewById<View>(R.id.title_paired_devices).visibility = View.VISIBLE
            for (device in pairedDevices) {
                val deviceMacAddress = device.address
                mPairedDevicesSet.add(deviceMacAddress)
                pairedDevicesArrayAdapter.add(device.name + "\n" + deviceMacAddress)
            }
        } else {
            pairedListView.isEnabled = false
            val noDevices = resources.getText(R.string.none_paired).toString()
            pairedDevicesArrayAdapter.add(noDevices)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Make sure cancel discovery
        mBtAdapter?.also { btAdapter ->
            btAdapter.cancelDiscovery()
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver)
    }

    /**
     * Each scan starts from an empty list.
     */
    private fun doDiscovery() {
        if (D) Log.d(TAG, "doDiscovery()")

        // Indicate scanning in the title
        mNewDevicesArrayAdapter.clear()
        // Cleared together with the adapter so devices from an earlier scan can be listed again.
        mNewDevicesSet.clear()
        setTitle(R.string.search_message)
        findViewById<View>(R.id.title_new_devices).visibility = View.VISIBLE

        // If we're already discovering, stop it
        mBtAdapter!!.apply{
            // A running discovery is cancelled first so the new scan starts from scratch.
            if (isDiscovering) {
                cancelDiscovery()
            }
            // Request discover from BluetoothAdapter
            startDiscovery()
        }
    }


    // The on-click listener for all devices in the ListViews

    private val mDeviceClickListener = AdapterView.OnItemClickListener { _, v, arg2, arg3 ->
        // Cancel discovery because it's costly and we're about to connect
        mBtAdapter!!.cancelDiscovery()

        // Get the device MAC address, which is the last 17 chars in the View
        val info = (v as TextView).text
        // The address is the last 17 characters, six two-digit hex bytes and five colons, e.g.
        // "AA:BB:CC:DD:EE:FF".
        info?.also { info ->
            val address = info.toString().substring(info.length - 17)
            // Create the result Intent and include the MAC address
            val intent = Intent()
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address)
            // Set result and finish this Activity
            setResult(RESULT_OK, intent)
            finish()
        }
    }


    /**
     * Delivered on the main thread, so it updates the adapters and views directly.
     */
    private var mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action) {
                // When discovery finds a device
                BluetoothDevice.ACTION_FOUND -> {
                    // Get the BluetoothDevice object from the Intent
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // A broadcast without a device is logged and ignored.
                    if (null == device) {
                        Log.e(TAG, "Could not get parcelable extra from device: ${BluetoothDevice.EXTRA_DEVICE}")
                        return
                    }
                    val deviceMacAddress = device.address
                    // If it's already listed or paired, skip it
                    if (!mNewDevicesSet.contains(deviceMacAddress) && !mPairedDevicesSet.contains(deviceMacAddress)) {
                        // Re-enabled in case an earlier scan left the list disabled with the "none
                        // found" row.
                        newDevicesListView.isEnabled = true
                        mNewDevicesSet.add(deviceMacAddress)

                        // A null or empty name is shown with a placeholder so the row still holds
                        // name, newline, address.
                        val deviceName = device.name?.takeIf { it.isNotEmpty() } ?: getString(R.string.empty_device_name)

                        // Add the name and address to an array adapter to show in a ListView
                        mNewDevicesArrayAdapter.add(deviceName + "\n" + device.address)
                    }
                }
                // When discovery is finished, change the Activity title
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    setTitle(R.string.select_device)
                    // The "none found" row appears only when this scan listed nothing new, and the
                    // list is disabled with it.
                    if (mNewDevicesSet.isEmpty()) {
                        val noDevices = resources.getText(R.string.none_found).toString()
                        mNewDevicesArrayAdapter.add(noDevices)
                        newDevicesListView.isEnabled = false
                    }
                    scanButton.isEnabled = true
                }
            }
        }
    }


    companion object {
        // Debugging
        private const val TAG = "DeviceListActivity"
        private const val D = false

        // Return Intent extra
        val EXTRA_DEVICE_ADDRESS = "device_address"
    }

}
