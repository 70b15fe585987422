/*
 * Robolectric tests of the Bluetooth link as the screens see it. They cover connecting and
 * disconnecting from the menu, a connection the instrument does not answer, scanning for new
 * devices, a generator step the instrument refuses, and a link that breaks during a request. The
 * connector answers from its own thread, so each test waits with waitUntil for a visible effect
 * before asserting, such as a battery reading, a toast or a dialog.
 */
package com.ellenia.measpds

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    @After
    fun tearDown() = closeAll()

    // Job 2
    @Test
    fun connectsThenDisconnectsFromTheMenu() {
        pairInstrument().batteryVolts = 12.2
        val main = connectedHome()
        // The battery voltage is shown with two decimals, so 12.2 reads 12.20 В.
        waitUntil { main.findViewById<TextView>(R.id.text_batteryV).text.toString() == "12.20 В" }
        assertTrue(main.findViewById<Button>(R.id.button_new).isEnabled)
        assertTrue(main.findViewById<Button>(R.id.button_string_test).isEnabled)

        // While connected, the bluetooth menu item disconnects: the connector is dropped, the
        // title loses the device name and the measurement buttons are disabled.
        shadowOf(main).clickMenuItem(R.id.action_bluetooth)
        assertNull(ElgeoConnector.connGlobal)
        assertEquals("MEAS PDS", main.supportActionBar?.title)
        assertFalse(main.findViewById<Button>(R.id.button_new).isEnabled)
        assertFalse(main.findViewById<Button>(R.id.button_string_test).isEnabled)
    }

    // Job 2: an instrument that does not answer
    @Test
    fun failedConnectionIsReported() {
        // With the instrument stopped, connect fails and MSG_CONNECTION_ERROR becomes this toast;
        // no connector is kept.
        pairInstrument().stop()
        val main = pickPds1()
        waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.bluetooth_connection_failed) }
        assertNull(ElgeoConnector.connGlobal)
        assertFalse(main.findViewById<Button>(R.id.button_new).isEnabled)
    }

    // Job 3: a rescan starts from an empty list
    @Test
    fun scanListsEachFoundDeviceOnceOrSaysNoneFound() {
        pairInstrument()
        val list = open(DeviceListActivity::class.java)
        val found = list.findViewById<ListView>(R.id.new_devices).adapter
        list.findViewById<Button>(R.id.button_scan).performClick()
        list.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        // A scan that finds nothing leaves one entry, the none_found text.
        waitUntil { found.count == 1 }
        assertEquals(list.getString(R.string.none_found), found.getItem(0))

        list.findViewById<Button>(R.id.button_scan).performClick()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val other = adapter.getRemoteDevice("00:11:22:33:44:66")
        shadowOf(other).setName("PDS-2")
        // PDS-2 arrives twice and the device at :55 once, yet only one entry is listed, with name
        // and address on two lines.
        for (device in listOf(other, other, adapter.getRemoteDevice("00:11:22:33:44:55"))) {
            list.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        }
        list.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        // The scan button comes back once discovery has finished.
        waitUntil { list.findViewById<Button>(R.id.button_scan).isEnabled }
        assertEquals(1, found.count)
        assertEquals("PDS-2\n00:11:22:33:44:66", found.getItem(0))
    }

    // A failed step ends the message there: the mode is refused, so the channels and the current
    // are never set and the dialog names the mode step
    @Test
    fun refusedStepEndsThePreparation() {
        // Zero volts makes the instrument refuse the mode step, so steps stops there with where
        // 2003 and a code other than E_OK.
        pairInstrument().voltageLimit = 0.0
        preferences().edit()
            .putString("ground_current_indices", "4").putString("electrode_m_", "3")
            .putString("electrode_n_", "4").putString("n_electrodes", "4").commit()
        val main = connectedHome()
        main.findViewById<Button>(R.id.button_new).performClick()
        val measurement = startedBy(main, MeasurementActivity::class.java)
        measurement.findViewById<Button>(R.id.button_start).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        waitUntil { shadowOf(dialog).title == main.getString(R.string.error_in_set_generator_mode) }
        // The status code is printed in hex after the link error text.
        assertEquals(main.getString(R.string.error_link_pgk_generator) + ". " +
                main.getString(R.string.error_code) + " = 0xF4", shadowOf(dialog).message)
        // No measurement screen starts after a refused preparation.
        assertNull(shadowOf(measurement).nextStartedActivity)
    }

    // A link that breaks answers the waiting request with E_ERROR_LINK and the home screen with
    // MSG_DISCONNECTED
    @Test
    fun brokenLinkIsReported() {
        val instrument = pairInstrument()
        preferences().edit()
            .putString("ground_current_indices", "4").commit()
        val main = connectedHome()
        shadowOf(main).clickMenuItem(R.id.action_generator_settings)
        val settings = startedBy(main, GeneratorSettingsActivity::class.java)
        // The instrument is stopped after connecting, so the next request meets a broken link
        // rather than a refused connection.
        instrument.stop()
        val row = settings.findViewById<LinearLayout>(R.id.settings_generator_top).getChildAt(3) as LinearLayout
        // Clicking the third child of the fourth row sends a request over the dead link. The home
        // screen then shows the disconnection toast, and the dialog shows the link error text.
        row.getChildAt(2).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.bluetooth_disconnected_by_error) }
        waitUntil { shadowOf(dialog).message.startsWith(main.getString(R.string.error_link_measurer_komik)) }
        assertFalse(main.findViewById<Button>(R.id.button_new).isEnabled)
        assertNull(ElgeoConnector.connGlobal)
    }
}
