/*
 * Serves as the app's home screen: it finds the Bluetooth adapter, lets the user pick a device,
 * and creates the connector kept in ElgeoConnector's companion (connGlobal), handing it a DSP
 * program read from raw resources. A local Handler receives the connector's MSG_CONNECTED,
 * MSG_DISCONNECTED and MSG_CONNECTION_ERROR messages and switches the title, the Bluetooth menu
 * item and the buttons that need a link between connected and disconnected states. onResume copies
 * stored preferences into summary text views, sets the companion-held v_sync and v_measType
 * values, reloads the PRM file and requests a MEASURE_UACCUM reading. stopConnectionGlobal tears
 * down the connector, its handler and the measurement flags held in ActualMeasurementActivity.
 */
package com.ellenia.measpds

import android.app.AlertDialog
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.obsez.android.lib.filechooser.ChooserDialog

import com.ellenia.measpds.BipFilenameUtil.Companion.calculateFileName
import com.ellenia.measpds.ElgeoConnector.Companion.MEASURE_UACCUM
import com.ellenia.measpds.ElgeoConnector.Companion.MSG_CONNECTED
import com.ellenia.measpds.ElgeoConnector.Companion.MSG_CONNECTION_ERROR
import com.ellenia.measpds.ElgeoConnector.Companion.MSG_DISCONNECTED
import com.ellenia.measpds.ElgeoConnector.Companion.STATE_CONNECTED
import com.ellenia.measpds.ElgeoConnector.Companion.connGlobal
import com.ellenia.measpds.ElgeoConnector.Companion.connHandlerGlobal
import com.ellenia.measpds.ElgeoConnector.Companion.connectedDeviceName
import com.ellenia.measpds.ElgeoUtils.Companion.lastFileName
import com.ellenia.measpds.ElgeoUtils.Companion.lastFilePath
import com.ellenia.measpds.ElgeoUtils.Companion.readNormPRM
import com.ellenia.measpds.ElgeoUtils.Companion.v_measType
import com.ellenia.measpds.ElgeoUtils.Companion.v_sync
import com.ellenia.measpds.MeasurementActivity.Companion.instance

class MainActivity : AppCompatActivity() {
    /**
     * Kept from onCreateOptionsMenu so the connection code can retitle the Bluetooth item later;
     * it is null until the menu exists, so every use goes through a safe call.
     */
    private var _menu: Menu? = null
    var btAdapter: BluetoothAdapter? = null
    /**
     * Restored from the saved instance state under PENDING_REQUEST_ENABLE_BT and reset to false
     * when the REQUEST_ENABLE_BT result arrives.
     */
    internal var pendingRequestEnableBt = false
    /**
     * Request codes that onActivityResult dispatches on, so each must stay distinct.
     */
    val REQUEST_CONNECT_DEVICE = 1
    val REQUEST_ENABLE_BT = 2
    val REQUEST_WRITE_STORAGE = 3

    /** Called when the activity is first created.  */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        // btAdapter starts null on every new instance, so this lookup and the restore of the saved
        // flag run on each creation.
        if (btAdapter == null) {
            btAdapter = BluetoothAdapter.getDefaultAdapter()
            savedInstanceState?.let {
                pendingRequestEnableBt = it.getBoolean(
                    "PENDING_REQUEST_ENABLE_BT")
            }

            // If the adapter is null, then Bluetooth is not supported
            if (btAdapter == null) {
                    // The UI is still built without an adapter; isAdapterReady then stays false,
                    // so the Bluetooth menu item only launches the enable request.
                    showAlertDialog(getString(R.string.no_bt_support))
            }
        }

        // The plot chooser below starts from the store_path preference, falling back to the
        // external storage root when it is unset.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)

        // attach click listeners for the buttons

        val buttonNew = findViewById<Button>(R.id.button_new)
        // onResume disables this button and the string test button whenever no link is up, so
        // these handlers only run while a device is connected.
        buttonNew.setOnClickListener{
            startActivity(Intent(this, MeasurementActivity::class.java))
        }

        val buttonStringTest = findViewById<Button>(R.id.button_string_test)
        buttonStringTest.setOnClickListener {
            startActivity(Intent(this, StringTestActivity::class.java))
        }

        val buttonPlotFile = findViewById<Button>(R.id.button_plotfile)
        buttonPlotFile.setOnClickListener {
            // Lists only names ending in .bip, shows the current path right-aligned, and sends the
            // chosen path to PlotActivity under the path_to_bip extra.
            ChooserDialog().with(this)
                .withStartFile(
                    sharedPreferences.getString("store_path",
                        Environment.getExternalStorageDirectory().getAbsolutePath()))
                .withFilterRegex(false, false, ".*\\.(bip)").titleFollowsDir(true).displayPath(true)
                .customizePathView { pathView ->
                    pathView.gravity = Gravity.RIGHT
                }.withChosenListener { dir, dirFile ->
                    Log.d("MEAS_PDS", "got path: $dir")
                    val intentPlot = Intent(this, PlotActivity::class.java)
                    intentPlot.putExtra("path_to_bip", dir)
                    startActivity(intentPlot)
                }.build()
                .show()
        }

        val buttonPlotLast = findViewById<Button>(R.id.button_plotlast)
        buttonPlotLast.setOnClickListener {
            // lastFileName stays empty until a file has been recorded; the click is ignored then,
            // and onResume also disables the button in that case.
            if (lastFileName != "") {
                val intentPlot = Intent(this, PlotActivity::class.java)
                intentPlot.putExtra("path_to_bip", lastFilePath)
                startActivity(intentPlot)
            }
        }
    }

    /**
     * Connected means the shared connector exists and reports STATE_CONNECTED; a connector that is
     * still connecting gives false.
     */
    private fun isConnected(): Boolean {
        return (connGlobal != null) && (connGlobal!!.state == STATE_CONNECTED)
    }

    /**
     * The connect item's title matches the state at inflation time; later changes go through _menu
     * from the connection handler and disableButtonsThatRequireConnection.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_main, menu)
        _menu = menu
        // allows us to provide a text-based connect/disconnect option
        val connect = menu.findItem(R.id.action_bluetooth)
        if (!isConnected()) {
            connect.setTitle(resources.getString(R.string.bluetooth_connect))
        } else {
            connect.setTitle(resources.getString(R.string.bluetooth_disconnect))
        }
        return true
    }

    /**
     * True only when the device has a Bluetooth adapter and it is switched on; it gates both the
     * menu toggle and connector setup.
     */
    internal val isAdapterReady: Boolean
        get() = btAdapter != null && btAdapter!!.isEnabled

    /**
     * Puts the screen in its disconnected look: plain title, connect wording on the menu item,
     * both measurement buttons off and the battery indicator at 0. It runs on each resume without
     * a link and after each stop.
     */
    private fun disableButtonsThatRequireConnection() {
        actionBar?.title = "MEAS PDS"
        supportActionBar?.setTitle("MEAS PDS")
        val item = _menu?.findItem(R.id.action_bluetooth)
        item?.setTitle(resources.getString(R.string.bluetooth_connect))
        val buttonStringTest = findViewById<Button>(R.id.button_string_test)
        buttonStringTest.isEnabled = false
        val buttonStart = findViewById<Button>(R.id.button_new)
        buttonStart.isEnabled = false
        val bi = findViewById<BatteryIndicatorView>(R.id.battery_indicator)
        bi.setValue(0.0F)
    }

    /**
     * Tears down the shared connection first, then updates this screen; if a MeasurementActivity
     * instance exists, its start button is disabled as well.
     */
    fun stopConnection() {
        stopConnectionGlobal()
        disableButtonsThatRequireConnection()
        if (instance != null)
        {
            val buttonStart = instance!!.findViewById<Button>(R.id.button_start)
            buttonStart?.setEnabled(false)
        }
    }

    /**
     * Posts a MEASURE_UACCUM message whose obj is a callback taking the value; the view updates go
     * through runOnUiThread so they run on the main thread whichever thread calls back. When
     * connHandlerGlobal is null no message is sent and the display keeps its last value.
     */
    fun measureUaccumAndUpdate() {
        connHandlerGlobal?.obtainMessage(MEASURE_UACCUM)?.apply {
            obj = { uaccumV: Double ->
                Log.d("MEAS_PDS", "got uaccumV = ${uaccumV}")
                runOnUiThread {
                    val bi = findViewById<BatteryIndicatorView>(R.id.battery_indicator)
                    bi.setValue(uaccumV.toFloat())

                    val text_view : TextView = findViewById<TextView>(R.id.text_batteryV)
                    val formatString = this@MainActivity.getString(R.string.battery_indicator_format);
                    // With a format such as "%.2f V", uaccumV = 12.5 gives the text 12.50 V.
                    val mytext = String.format(formatString, uaccumV);
                    text_view.setText(mytext)
                }
            }
            sendToTarget()
        }
    }

    /**
     * Any current connection is dropped before scanning, so a device is always picked from a
     * disconnected state.
     */
    private fun startDeviceListActivity() {
        stopConnection()
        // Launch the DeviceListActivity to see devices and do scan
        val serverIntent = Intent(this, DeviceListActivity::class.java)
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A connector is created only when the adapter is on and no connector exists yet;
            // otherwise the chosen address is ignored.
            REQUEST_CONNECT_DEVICE -> if (resultCode == RESULT_OK) {
                val address = data?.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS)
                val device = btAdapter?.getRemoteDevice(address)
                if (isAdapterReady && connGlobal == null) {
                    setupConnector(device)
                }
            }
            REQUEST_ENABLE_BT -> {
                // When the request to enable Bluetooth returns
                pendingRequestEnableBt = false
                if (resultCode != RESULT_OK) {
                    Log.d("MEAS_PDS", "BT not enabled")
                }
            }
        }
    }

    /**
     * Drops any earlier connection, reads the DSP program into a byte array, creates the connector
     * with it and starts connecting with a local handler, while a non-cancelable progress dialog
     * waits for the handler's first state message.
     */
    private fun setupConnector(connectedDevice: BluetoothDevice?) {
        stopConnection()
        try {
            val data = DeviceData(connectedDevice!!, getString(R.string.empty_device_name))
            // Captured here so the handler can retitle the item once the link is up.
            val bluetoothItem = _menu?.findItem(R.id.action_bluetooth)

            // Load the DSP program that will be delivered
            // to the controller
            val pdsProgramByStream = resources.openRawResource(R.raw.pds_dsp1_exe)
            val pdsProgramByteArray = ByteArray(pdsProgramByStream.available())
            pdsProgramByStream.read(pdsProgramByteArray)
            pdsProgramByStream.close()

            Log.d("MEAS_PDS", "waiting for connection to be established")
            // Assigned before connect() so the Cancel button and stopConnection can reach the
            // connector while the attempt is still running.
            connGlobal = ElgeoConnector(data, pdsProgramByteArray)

            // Show a progress dialog until we are fully connected
            val conProgress = ProgressDialog(this)
            conProgress.setMessage(getString(R.string.action_bluetooth_connecting))
            conProgress.setCancelable(false)
            // Cancel stops and clears the connector; as a dialog button press it also closes the
            // progress dialog.
            conProgress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                { dialog, which ->
                    Log.d("MEAS_PDS", "Aborting connection")
                    connGlobal?.stop()
                    connGlobal = null
                }
            )

            // Reacts to the connection state messages sent by the connector
            class ConnectionHandler : Handler() {
                override fun handleMessage(msg: Message) {
                    if (msg.what == MSG_CONNECTED) {
                        conProgress.dismiss()
                        bluetoothItem?.setTitle(resources.getString(R.string.bluetooth_disconnect))
                        // A device without a name gets an empty suffix in the title.
                        connectedDeviceName =
                            if (connectedDevice?.name == null) "" else connectedDevice!!.name
                        actionBar?.title = "MEAS PDS: " + connectedDeviceName
                        supportActionBar?.title = "MEAS PDS: " + connectedDeviceName
                        // The first MEASURE_UACCUM reading is requested as soon as the link is up,
                        // and then both measurement buttons are enabled.
                        measureUaccumAndUpdate()
                        findViewById<Button>(R.id.button_new).isEnabled = true
                        findViewById<Button>(R.id.button_string_test).isEnabled = true
                    }
                    if (msg.what == MSG_DISCONNECTED) {
                        conProgress.dismiss()
                        Toast.makeText(applicationContext,
                            resources.getString(R.string.bluetooth_disconnected_by_error),
                            Toast.LENGTH_SHORT).show()
                        // Both failure messages close the dialog, show a short toast and reset the
                        // shared state and this screen through stopConnection.
                        stopConnection()
                    }
                    if (msg.what == MSG_CONNECTION_ERROR) {
                        conProgress.dismiss()
                        Toast.makeText(applicationContext,
                            resources.getString(R.string.bluetooth_connection_failed),
                            Toast.LENGTH_SHORT).show()
                        stopConnection()
                    }
                }
            }

            // Once the dialog is shown, only one of the handler's state messages or the Cancel
            // button closes it.
            connGlobal?.connect(ConnectionHandler())
            conProgress.show()
        } catch (e: IllegalArgumentException) {
            // Only IllegalArgumentException is caught; it is logged and the user sees no message.
            Log.d("MEAS_PDS", "setupConnector failed: " + e.message)
        }
    }

    /**
     * Each settings, about or licenses item opens its own screen and reports the event as handled;
     * unknown items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_about -> {
                val aboutIntent = Intent(this, AboutActivity::class.java)
                startActivity(aboutIntent)
                return true
            }
            R.id.action_binToTxt -> {
                startActivity(Intent(
                    this, BinToTxtSettingsActivity::class.java))
                return true
            }
            R.id.action_bluetooth -> {
                // The item toggles: disconnect when linked, otherwise open the device list; with
                // Bluetooth off it asks the system to enable it, and onActivityResult only records
                // the answer.
                if (isAdapterReady) {
                    if (isConnected()) {
                        stopConnection()
                    } else {
                        // Launch the DeviceListActivity to see devices and do scan
                        startDeviceListActivity()
                    }
                } else {
                    val enableIntent = Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT)
                }
                return true
            }
            R.id.action_generator_settings -> {
                startActivity(Intent(
                    this, GeneratorSettingsActivity::class.java))
                return true
            }
            R.id.action_licenses -> {
                startActivity(Intent(this, LicensesActivity::class.java))
                return true
            }
            R.id.action_measurement_settings -> {
                startActivity(Intent(
                    this, MeasurementSettingsActivity::class.java))
                return true
            }
            R.id.action_plot_settings -> {
                startActivity(Intent(
                    this, PlotSettingsActivity::class.java))
                return true
            }
            R.id.action_sounding_settings -> {
                startActivity(Intent(
                    this, SoundingSettingsActivity::class.java))
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
    override fun onResume() {
        super.onResume()

        // Runs on each return to this screen, so changes made in the settings screens show up
        // here.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)
        val mainTextfilename = findViewById<TextView>(R.id.text_filename)
        // Only the first element of the pair from calculateFileName is shown.
        mainTextfilename.setText(calculateFileName(application).first)

        if (findViewById<TextView>(R.id.text_filename).getText() == null) {
            findViewById<TextView>(R.id.text_filename).setText("")
        }
        findViewById<TextView>(R.id.text_line).setText(sharedPreferences.getFloat("line", 0.0f).toString())
        findViewById<TextView>(R.id.text_timp).setText(sharedPreferences.getString("Timp", "1"))
        findViewById<TextView>(R.id.text_naccum).setText(
            sharedPreferences.getInt("naccummax", 4).toString())
        // The tolerance is shown with two decimals, so the default 1.5 appears as 1.50.
        findViewById<TextView>(R.id.text_errormax).setText(
            "%.2f".format(sharedPreferences.getFloat("tolerance", 1.5f)))
        findViewById<TextView>(R.id.text_initial_ground).setText(
            sharedPreferences.getString("initial_ground", "1"))

        // Set synctype variable (prepare for measurement)
        when (sharedPreferences.getString("sync_type", "")) {
            "cable" -> v_sync = 0
            "front" -> v_sync = 2
            else -> v_sync = 0
        }

        // Set measurement type variable (prepare for measurement)
        when (sharedPreferences.getString("measurement_type", "")) {
            "single" -> v_measType = 0
            "string" -> v_measType = 1
            "full" -> v_measType = 2
            else -> v_measType = 0
        }
        // After the mapping above v_sync is only 0 or 2, so any non-zero value shows the second
        // sync_type entry: "front" gives 2 and shows index 1, while a missing or unknown value
        // gives 0 and shows index 0.
        if (v_sync == 0) {
            findViewById<TextView>(R.id.text_synctype).setText(
                this.resources.getStringArray(R.array.sync_type)[0])
        } else {
            findViewById<TextView>(R.id.text_synctype).setText(
                this.resources.getStringArray(R.array.sync_type)[1])
        }
        // v_measType is 0, 1 or 2 and indexes measurement_types directly, so "string" gives 1 and
        // shows the second entry; the array needs at least three entries.
        findViewById<TextView>(R.id.text_measurement_type).setText(
            this.resources.getStringArray(R.array.measurement_types)[v_measType])
        // The reading is refreshed on every resume; without a connector handler this does nothing.
        measureUaccumAndUpdate()

        findViewById<Button>(R.id.button_plotlast).setEnabled(lastFileName != "")

        // A missing or empty prm_file_location only shows a long toast, and a load failure is
        // reduced to a toast as well.
        val prmFileName = sharedPreferences.getString("prm_file_location", "")
        if (prmFileName != null && prmFileName != "") {
            try {
                // The PRM file is reloaded on every resume. Any failure only shows a toast.
                readNormPRM(prmFileName)
            } catch (e:Exception) {
                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.error_loading_prm_file), Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(applicationContext,
                resources.getString(R.string.no_prm_file), Toast.LENGTH_LONG).show()
        }

        // Without a link the buttons are disabled; with one, the buttons and the title with the
        // device name are restored, since the connection can outlive this screen.
        if (!isConnected()) {
            disableButtonsThatRequireConnection()
        } else {
            findViewById<Button>(R.id.button_new)?.setEnabled(true)
            findViewById<Button>(R.id.button_string_test)?.setEnabled(true)
            actionBar?.title = "MEAS PDS: " + connectedDeviceName
            supportActionBar?.title = "MEAS PDS: " + connectedDeviceName
        }
    }

    /**
     * Shown only when the device has no Bluetooth adapter.
     */
    private fun showAlertDialog(message: String) {
        val d = AlertDialog.Builder(this)
        d.setTitle(getString(R.string.app_name))
        d.setMessage(message)
        d.create().show()
    }

    companion object {
        /**
         * Clears all pending messages on the handler before dropping it so no queued request runs
         * after teardown, then stops and clears the connector; being in the companion object it
         * can be called without a MainActivity instance.
         */
        fun stopConnectionGlobal() {
            Log.d("MEAS_PDS", "stopping connection");
            connHandlerGlobal?.removeCallbacksAndMessages(null)
            connHandlerGlobal = null
            connGlobal?.stop()
            connGlobal = null

            // The measurement thread is flagged KILLED and interrupted, then the measuring flags
            // are reset so a later session starts idle.
            ActualMeasurementActivity.measurementThread?.KILLED = true
            ActualMeasurementActivity.measurementThread?.interrupt()
            ActualMeasurementActivity.measurementThread = null
            ActualMeasurementActivity.measuringNow = false
            ActualMeasurementActivity.oneMeasurementActive = false
        }
    }
}
