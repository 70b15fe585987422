/*
 * Lets the user pick a ground number, runs a string test for it over the connector's handler, and
 * fills a results table with one row per adjacent pair of measurement points. A click on the start
 * button sets the measurement fields in ElgeoUtils, queues a WRITE_PARAMETERS message and then a
 * TEST_ARRAY message whose object is a callback. The callback either shows an error in the
 * progress dialog or rebuilds the table. The chosen ground is saved to preferences under
 * "string_test_ground" in onPause and restored in onResume, where it is capped by the "ngrounds"
 * setting.
 */
package com.ellenia.measpds

import android.app.AlertDialog
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class StringTestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_string_test)

        val preferences = PreferenceManager.getDefaultSharedPreferences(application)

        val editGround = findViewById<EditText>(R.id.edit_ground)
        editGround.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.ground))
            // "ngrounds" is stored as a string, so a non-numeric value throws here; "3" gives the
            // labels "1", "2", "3".
            val ngrounds = preferences.getString("ngrounds", "1")!!.toInt()
            val numbers = IntArray(ngrounds) { i -> i + 1 }
            val labels: Array<String> = Array(ngrounds, init = { idx -> numbers[idx].toString() })
            // The index of the tapped item selects its label, so the field always gets a ground
            // between 1 and ngrounds.
            builder.setItems(labels) { _, which -> findViewById<EditText>(R.id.edit_ground).setText(labels[which]) }
            builder.show()
        }

        findViewById<Button>(R.id.start_string_test).setOnClickListener { view ->
            val ground = Integer.parseInt(findViewById<EditText>(R.id.edit_ground).text.toString())
            val gen = GeneratorSettingsActivity.groundCurrentIndices[ground - 1]
            // These ElgeoUtils fields are set before makePrmArray is called below, so the
            // parameters written reflect the chosen ground and generator index.
            ElgeoUtils.curRange = 2
            ElgeoUtils.v_rangeI = 2
            ElgeoUtils.kcomp = 0x140.toShort()
            ElgeoUtils.currentIndex = gen
            ElgeoUtils.ngroundCUR = ground
            val connHandler = ElgeoConnector.connHandlerGlobal
            // With no global handler the click does nothing: no dialog is shown and no message is
            // sent.
            connHandler?.let {
                val cdBuilder = AlertDialog.Builder(this)
                // Set when the user closes the dialog, so the success path below does not cancel
                // it a second time.
                var userNotified = false
                cdBuilder.setPositiveButton("Закрыть") { dialog, which -> userNotified = true }
                val dialog = cdBuilder.create()
                runOnUiThread {
                    dialog.setTitle("Измерение...")
                    dialog.show()
                }
                // Both messages go to the same handler and this one is queued first, so the
                // parameters are written before the test starts.
                connHandler.obtainMessage(ElgeoConnector.WRITE_PARAMETERS, ElgeoUtils.makePrmArray()).sendToTarget()
                // arg1 carries the ground, arg2 the generator index, and obj the callback that
                // receives the error description and the three result arrays.
                val msg = connHandler.obtainMessage(ElgeoConnector.TEST_ARRAY, ground, gen, { result: ElgeoConnector.ErrorDesc, obj: Triple<DoubleArray, DoubleArray, DoubleArray> ->
                    Log.d("MEAS_PDS", "got rc = ${result.code}, genStatus = ${result.genStatus}, res = $obj")
                    // E_OK signals a completed measurement
                    if (result.code != E_OK) {
                        // UI work is posted through runOnUiThread so it runs on the main thread,
                        // whichever thread invokes the callback.
                        runOnUiThread { ElgeoUtils.putErrorMessage(dialog, result, applicationContext) }
                    } else {
                        runOnUiThread {
                            // Rows are removed from the last one down to index 1, which keeps row
                            // 0 (the header) and keeps the remaining indices valid while removing.
                            for (i in findViewById<TableLayout>(R.id.table_string_test).childCount - 1 downTo 1)
                                findViewById<TableLayout>(R.id.table_string_test).removeViewAt(i)
                            // One row per adjacent pair of points: with nmeasArray = 5 the loop
                            // builds rows "1--2" to "4--5" and reads array indices 0 to 3.
                            for (i in 0 until ElgeoUtils.nmeasArray - 1) {
                                val tableRow = TableRow(this)
                                tableRow.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)
                                run {
                                    val v = TextView(this)
                                    v.text = "${i + 1}--${i + 2}"
                                    val vp = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT)
                                    vp.weight = 1f
                                    vp.gravity = Gravity.CENTER_HORIZONTAL
                                    v.layoutParams = vp
                                    v.textAlignment = View.TEXT_ALIGNMENT_CENTER
                                    v.setTextAppearance(this, R.style.TextAppearance_AppCompat_Medium)
                                    v.isEnabled = true
                                    tableRow.addView(v)
                                }
                                run {
                                    val v = TextView(this)
                                    // "%8.2f" pads to eight characters, so 3.14159 becomes "
                                    // 3.14".
                                    v.text = String.format("%8.2f", obj.first[i])
                                    val vp = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT)
                                    vp.weight = 1f
                                    vp.gravity = Gravity.CENTER_HORIZONTAL
                                    v.layoutParams = vp
                                    v.textAlignment = View.TEXT_ALIGNMENT_CENTER
                                    v.setTextAppearance(this, R.style.TextAppearance_AppCompat_Medium)
                                    v.isEnabled = true
                                    tableRow.addView(v)
                                }
                                run {
                                    val v = TextView(this)
                                    v.text = String.format("%8.2f", obj.second[i])
                                    val vp = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT)
                                    vp.weight = 1f
                                    vp.gravity = Gravity.CENTER_HORIZONTAL
                                    v.layoutParams = vp
                                    v.textAlignment = View.TEXT_ALIGNMENT_CENTER
                                    v.setTextAppearance(this, R.style.TextAppearance_AppCompat_Medium)
                                    v.isEnabled = true
                                    tableRow.addView(v)
                                }
                                run {
                                    val v = TextView(this)
                                    // A negative value in the third array is shown as "> 100"
                                    // rather than as a number.
                                    if (obj.third[i] < 0) {
                                        v.text = "> 100"
                                    } else
                                        v.text = String.format("%.2f", obj.third[i])
                                    val vp = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT)
                                    vp.weight = 1f
                                    vp.gravity = Gravity.CENTER_HORIZONTAL
                                    v.layoutParams = vp
                                    v.textAlignment = View.TEXT_ALIGNMENT_CENTER
                                    v.setTextAppearance(this, R.style.TextAppearance_AppCompat_Medium)
                                    v.isEnabled = true
                                    tableRow.addView(v)
                                }
                                findViewById<TableLayout>(R.id.table_string_test).addView(tableRow)
                            }
                            // The dialog closes by itself only if the user has not already closed
                            // it.
                            if (!userNotified)
                                dialog.cancel()
                        }
                    }
                })
                msg.sendToTarget()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Results from an earlier run are cleared on every resume, again keeping the header row.
        for (i in findViewById<TableLayout>(R.id.table_string_test).childCount - 1 downTo 1)
            findViewById<TableLayout>(R.id.table_string_test).removeViewAt(i)

        ElgeoUtils.readPreferences(application)
        val preferences = PreferenceManager.getDefaultSharedPreferences(application)
        val ngrounds = preferences.getString("ngrounds", "1")!!.toInt()
        var ground = preferences.getInt("string_test_ground", 1)
        // Caps the saved ground at the current ngrounds, e.g. a saved 4 with ngrounds 2 becomes 2;
        // values below 1 are not raised.
        if (ground > ngrounds)
            ground = ngrounds
        findViewById<EditText>(R.id.edit_ground).setText("$ground")
    }

    override fun onPause() {
        super.onPause()

        val prefs = PreferenceManager.getDefaultSharedPreferences(application).edit()
        // Text that is not a number throws here while pausing.
        prefs.putInt("string_test_ground", Integer.parseInt(findViewById<EditText>(R.id.edit_ground).text.toString()))
        // If apply is not available at runtime (AbstractMethodError), the code falls back to the
        // synchronous commit.
        try {
            prefs.apply()
        } catch (e: AbstractMethodError) {
            prefs.commit()
        }
    }

}
