package com.ellenia.measpds

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.view.ViewGroup
import android.widget.ListView
import instrument.PdsInstrument
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The instrument stand-in paired as the bonded device PDS-1, on the socket that Robolectric hands
 * to every caller of createRfcommSocketToServiceRecord.
 */
fun pairInstrument(): PdsInstrument {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    val adapter = BluetoothAdapter.getDefaultAdapter()
    shadowOf(adapter).setEnabled(true)
    val device = adapter.getRemoteDevice("00:11:22:33:44:55")
    shadowOf(device).setName("PDS-1")
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
    shadowOf(adapter).setBondedDevices(setOf(device))
    val socket = device.createRfcommSocketToServiceRecord(ElgeoConnector.SPP_UUID)
    val instrument = PdsInstrument(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder)
    instrument.start()
    return instrument
}

/** Runs the main looper until cond holds; the link and the measurement run on their own threads. */
fun waitUntil(timeoutMs: Long = 20000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}

private val opened = mutableListOf<ActivityController<out Activity>>()

/** Creates and resumes an activity; closeAll pauses it again. */
fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T {
    val controller = Robolectric.buildActivity(cls, intent).setup()
    opened += controller
    return controller.get()
}

/** Starts the activity that the given one started last, as the system would. */
fun <T : Activity> startedBy(activity: Activity, cls: Class<T>): T {
    val intent = shadowOf(activity).nextStartedActivity
        ?: error("nothing started")
    check(intent.component?.className == cls.name) { "started ${intent.component}" }
    return open(cls, intent)
}

/** The user leaves the screen. */
fun leave(activity: Activity) {
    val controller = opened.first { it.get() === activity }
    opened.remove(controller)
    controller.pause()
}

/** What a preference's dialog does with what the user entered: asks its listener, then keeps it. */
fun enter(preference: Preference, value: String): Boolean {
    if (preference.onPreferenceChangeListener?.onPreferenceChange(preference, value) == false) return false
    when (preference) {
        is EditTextPreference -> preference.text = value
        is ListPreference -> preference.value = value
    }
    return true
}

/** The preferences that a settings screen shows. */
fun settingsOf(activity: Activity): PreferenceFragment {
    shadowOf(Looper.getMainLooper()).idle()
    return activity.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
}

/** The user leaves every screen a test opened, and the link is stopped. */
fun closeAll() {
    opened.reversed().forEach { runCatching { it.pause() } }
    opened.clear()
    MainActivity.stopConnectionGlobal()
}

/** Home screen, menu Bluetooth, the device list, PDS-1: the way a user connects. */
fun pickPds1(): MainActivity {
    val main = open(MainActivity::class.java)
    shadowOf(main).clickMenuItem(R.id.action_bluetooth)
    val request = shadowOf(main).nextStartedActivityForResult
    val list = open(DeviceListActivity::class.java, request.intent)
    val paired = list.findViewById<ListView>(R.id.paired_devices)
    paired.performItemClick(paired.adapter.getView(0, null, paired), 0, 0)
    shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).resultIntent)
    shadowOf(main).clearNextStartedActivities()
    return main
}

/** Home screen connected to the paired stand-in. */
fun connectedHome(): MainActivity {
    val main = pickPds1()
    waitUntil { main.supportActionBar?.title == "MEAS PDS: PDS-1" }
    return main
}

fun preferences(): SharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

/** Presses a dialog button; the dialog hands the press on through the main looper. */
fun press(dialog: AlertDialog, button: Int) {
    dialog.getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The list of the file chooser that is showing. */
private fun chooserList(): ListView =
    (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ViewGroup).getChildAt(1) as ListView

/** Entries of the file chooser that is showing. */
fun chooserEntries(): List<String> =
    chooserList().let { list -> (0 until list.adapter.count).map { list.adapter.getItem(it).toString() } }

/** Picks the entry named name in the file chooser that is showing. */
fun choose(name: String) {
    chooserList().performItemClick(null, chooserEntries().indexOf(name), 0)
}
