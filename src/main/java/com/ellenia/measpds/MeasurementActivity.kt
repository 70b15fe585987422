/*
 * Lets the user choose the starting ground and then starts a measurement on the connected
 * instrument through a chain of handler messages. The Start button sends RESISTOR_OFF to
 * ElgeoConnector.connHandlerGlobal. Only an E_OK reply leads to the prepare message that matches
 * the "measurement_type" preference, and a second E_OK opens SingleMeasurementActivity or
 * ActualMeasurementActivity. Before the prepare message is sent, the chosen ground, current index
 * and current are written into companion fields of ElgeoUtils and ActualMeasurementActivity. The
 * progress dialog's isShowing state is checked before a measurement screen is opened. onResume
 * re-reads preferences and enables Start only while connected and not measuring, and onPause saves
 * the chosen ground.
 */
package com.ellenia.measpds

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.ellenia.measpds.ActualMeasurementActivity.Companion.current
import com.ellenia.measpds.ElgeoUtils.Companion.currentIndex
import com.ellenia.measpds.ElgeoUtils.Companion.ngroundCUR

/**
 * Screen that collects the starting ground and sends the instrument through its setup before a
 * measurement screen opens.
 */
class MeasurementActivity : AppCompatActivity() {
    /**
     * Wires up the settings button, the ground picker and the Start button, and records this
     * activity in the companion instance field as its last step.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measurement)
        // Opens SoundingSettingsActivity. When the user returns, onResume re-reads the values that
        // screen may have changed.
        findViewById<Button>(R.id.change_parameters).run {
            setOnClickListener {
                startActivity(
                    Intent(
                        this@MeasurementActivity,
                        SoundingSettingsActivity::class.java
                    )
                )
            }
        }
        // This single preferences object is captured by every listener and callback below, so each
        // of them reads the values current at click time.
        val sp = PreferenceManager.getDefaultSharedPreferences(application)
        // The starting ground is clamped to the number of grounds. With ngrounds "4" and
        // initial_ground "6", the field shows 4, and with initial_ground "2" it shows 2. A stored
        // value that is not an integer makes toInt throw here, during onCreate.
        val currentSetting =
            sp.getString("ngrounds", "1")!!.toInt().let { cs ->
                // also take minimal value
                sp.getString("initial_ground", "1").let {
                    // The smaller of the saved ground and the ground count is kept, so the default
                    // "1" passes through unchanged.
                    it!!.toInt().let { t ->
                        if (t > cs) cs else t
                    }
                }
            }
        // The clamped value is only shown here. It reaches preferences when onPause saves whatever
        // the field holds.
        findViewById<EditText>(R.id.edit_initial_ground).setText(currentSetting.toString())
        // Tapping the field opens a list of valid ground numbers, so the user does not have to
        // type a value.
        findViewById<EditText>(R.id.edit_initial_ground).setOnClickListener {
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setTitle(getString(R.string.initial_ground))

            // The ground count is read again on every tap, so a change made in the settings screen
            // shows up without recreating the activity.
            val maxInitialGround = sp.getString("ngrounds", "1")!!
                .toInt()
            // Fills values with 1..N. With ngrounds 3 the list offers 1, 2 and 3. With ngrounds 0
            // the list is empty, and a negative count makes IntArray throw.
            var values = IntArray(maxInitialGround)
            var i = 0
            while (i < maxInitialGround) {
                values[i] = i + 1
                i++
            }
            // The dialog takes CharSequence labels, so each ground number is turned into its
            // decimal text.
            var stringValues: Array<CharSequence> = values.map { i: Int -> i.toString() }.toTypedArray()

            // which is the position in stringValues. Choosing an item only sets the field's text,
            // and that text is parsed again when a measurement starts.
            alertDialogBuilder.setItems(stringValues) { dialog, which ->
                findViewById<EditText>(R.id.edit_initial_ground).setText(stringValues[which])
            }
            alertDialogBuilder.show()
        }
        // The field stays enabled, so the list dialog can always be opened.
        findViewById<EditText>(R.id.edit_initial_ground).isEnabled = true
        // Starts the setup chain. Everything below depends on the live connection handler, and
        // nothing at all happens when that handler is null.
        findViewById<Button>(R.id.button_start).setOnClickListener {
            // Runs before any lookup in GeneratorSettingsActivity.groundCurrentIndices below, so
            // those lookups use indices rebuilt from the current preferences.
            GeneratorSettingsActivity.updateGroundCurrentIndices(sp)

            // komik is passed as arg1 of every prepare message. When it is 1, the measured-current
            // check in the string and single branches is skipped.
            var komik = 0
            if (sp.getBoolean("komik_auto", false)) {
                komik = 1
            }
            // The handler is read once into a local, so every nested callback sends to the same
            // handler even if the global changes later.
            val connHandlerGlobal = ElgeoConnector.connHandlerGlobal
            if (connHandlerGlobal != null) {
                // This progress dialog stays open through the whole chain. Its Cancel button only
                // dismisses it, and later steps test isShowing to learn whether the user gave up.
                val alertDialogBuilder = AlertDialog.Builder(this)
                alertDialogBuilder.setMessage("Подготовка...")
                alertDialogBuilder.setNegativeButton(getString(R.string.cancel)) { dialog, which -> }
                val alertDialog = alertDialogBuilder.show()
                // Called with the reply to RESISTOR_OFF. It chooses the prepare message and fills
                // the shared ground and current fields.
                var callback =
                    fun(err_res: ElgeoConnector.ErrorDesc) {
                        Log.d(
                            "MEAS_PDS",
                            "got rc = " + err_res.code + ", genStatus = " + err_res.genStatus
                        )
                        // E_OK is treated as success in every reply handled here. Any other
                        // code is reported through putErrorMessage.
                        if (err_res.code == E_OK) {
                            // If the user has already dismissed the dialog, the reply is ignored
                            // and no prepare message is sent.
                            if (alertDialog.isShowing) {
                                // The preference defaults to "single". "string" and "single" have
                                // their own branches, and any other value falls through to the
                                // full measurement branch.
                                when (sp.getString("measurement_type", "single")) {
                                    "string" -> {
                                        // The field holds a 1-based ground number and
                                        // groundCurrentIndices is 0-based, so ground 3 uses entry
                                        // 2. A ground above the array size makes the lookup throw.
                                        ngroundCUR = findViewById<EditText>(R.id.edit_initial_ground)
                                            .text.toString().toInt()
                                        currentIndex =
                                            GeneratorSettingsActivity.groundCurrentIndices[ngroundCUR - 1]
                                        // The current index selects an entry of the
                                        // ground_current_values resource array, and that entry
                                        // becomes the expected current.
                                        current =
                                            resources.getIntArray(R.array.ground_current_values)[currentIndex]
                                        // Reads the positions from preferences so that
                                        // sendParameters below has them.
                                        ActualMeasurementActivity.readCoordinates(sp)

                                        // Index 0 counts as no current chosen. The dialog shows a
                                        // message naming the ground and stays open, and no prepare
                                        // message is sent.
                                        if (currentIndex == 0) {
                                            runOnUiThread {
                                                var msg =
                                                    resources.getString(R.string.zero_current_chosen)
                                                alertDialog.setMessage(
                                                    String.format(
                                                        msg,
                                                        ngroundCUR
                                                    )
                                                )
                                            }
                                        }

                                        // Only a nonzero current index goes on to the instrument.
                                        if (currentIndex > 0) {
                                            // The ground and current chosen above reach the instrument
                                            // before it sets them up
                                            ActualMeasurementActivity.sendParameters()
                                            // Message arg1 carries komik, and the message's obj is
                                            // the callback that the connector runs with the
                                            // prepare result.
                                            connHandlerGlobal.obtainMessage(
                                                ElgeoConnector.PREPARE_STRING_MEASUREMENT,
                                                komik,
                                                0,
                                                fun(err_res: ElgeoConnector.ErrorDesc) {
                                                    // A failed prepare reports the error through
                                                    // putErrorMessage, closes the progress dialog and
                                                    // stops.
                                                    if (err_res.code != E_OK) {
                                                        ElgeoUtils.putErrorMessage(
                                                            alertDialog,
                                                            err_res,
                                                            applicationContext
                                                        )
                                                        alertDialog.cancel()
                                                        return
                                                    } else {
                                                        // Without komik, a current more than 10% away from
                                                        // the expected value counts as a mismatch. With an
                                                        // expected 100 and a measured 85, the deviation is
                                                        // 15/100 = 0.15 and the user is asked. With 95 it is
                                                        // 0.05 and the screen opens directly.
                                                        if ((komik == 0) && ((((err_res.realCurrent > 0.1) && (current == 0)) || ((Math.abs(
                                                                err_res.realCurrent.toDouble() - current.toDouble()
                                                            ) / current.toDouble()) > 0.1)))
                                                        ) {
                                                            // The progress dialog gives way to a question.
                                                            // Cancel ends the chain, and Proceed adopts the
                                                            // measured current as current before opening the
                                                            // measurement screen.
                                                            runOnUiThread {
                                                                alertDialog.cancel()
                                                                val alertDialogBuilder =
                                                                    AlertDialog.Builder(this)
                                                                alertDialogBuilder.setMessage(
                                                                    String.format(
                                                                        getString(R.string.current_mismatch),
                                                                        ngroundCUR,
                                                                        current,
                                                                        err_res.realCurrent
                                                                    )
                                                                )
                                                                alertDialogBuilder.setNegativeButton(
                                                                    getString(R.string.cancel)
                                                                ) { dialog_nested, which -> }
                                                                // Assigning the measured value to the shared current
                                                                // means the next screen works with what the
                                                                // instrument delivers instead of the preset.
                                                                alertDialogBuilder.setPositiveButton(
                                                                    getString(R.string.proceed)
                                                                ) { dialog_nested, _ ->
                                                                    current =
                                                                        err_res.realCurrent
                                                                    dialog_nested.cancel()
                                                                    startActivity(
                                                                        Intent(
                                                                            this@MeasurementActivity,
                                                                            ActualMeasurementActivity::class.java
                                                                        )
                                                                    )
                                                                }
                                                                alertDialogBuilder.show()
                                                            }
                                                            // Logs the measured and expected values for the
                                                            // mismatch case.
                                                            Log.d(
                                                                "MEAS_PDS",
                                                                "CURRENT BAD real = " + err_res.realCurrent + " expected = " + current
                                                            )
                                                            // Returns so the normal launch below does not also
                                                            // start the screen while the question is showing.
                                                            return
                                                        }
                                                        // The screen opens only if the user has not
                                                        // dismissed the progress dialog while the prepare
                                                        // ran.
                                                        if (alertDialog.isShowing) {
                                                            alertDialog.cancel()
                                                            startActivity(
                                                                Intent(
                                                                    this@MeasurementActivity,
                                                                    ActualMeasurementActivity::class.java
                                                                )
                                                            )
                                                        }
                                                    }
                                                }
                                            ).sendToTarget()
                                        }
                                    }
                                    "single" -> {
                                        // Same ground and current lookup as the string branch,
                                        // with the same 1-based to 0-based shift.
                                        ngroundCUR = findViewById<EditText>(R.id.edit_initial_ground)
                                            .text.toString().toInt()
                                        currentIndex =
                                            GeneratorSettingsActivity.groundCurrentIndices[ngroundCUR - 1]
                                        current =
                                            resources.getIntArray(R.array.ground_current_values)[currentIndex]
                                        // The measurement step sets the spacing limit used below
                                        // and defaults to 10 when it is missing.
                                        val measStep =
                                            sp.getFloat("meas_step", 10f)
                                        // Loads xM, xN and xA, which are used in the logging and
                                        // the distance check that follow.
                                        ActualMeasurementActivity.readCoordinates(sp)
                                        Log.d(
                                            "MEAS_PDS",
                                            "Single, xM=" + ActualMeasurementActivity.xM
                                                    + ", xN=" + ActualMeasurementActivity.xN
                                                    + ", xA=" + ActualMeasurementActivity.xA
                                        )
                                        // The minimum allowed distance is a tenth of the step.
                                        // With a step of 10 the limit is 1, so xM = 5 and xA = 5.5
                                        // give 0.5 and count as too close.
                                        val minDeltaH: Float = measStep / 10
                                        // Both M and N must be farther than the limit from A, and
                                        // the comparison is strict, so a distance equal to the
                                        // limit also fails.
                                        val goodMeasurement =
                                            (Math.abs(ActualMeasurementActivity.xM - ActualMeasurementActivity.xA) > minDeltaH)
                                                    && (Math.abs(ActualMeasurementActivity.xN - ActualMeasurementActivity.xA) > minDeltaH)
                                        // A spacing that is too small only changes the dialog
                                        // text. The dialog stays open and nothing is sent.
                                        if (!goodMeasurement) {
                                            runOnUiThread {
                                                alertDialog.setMessage(resources.getString(R.string.too_close))
                                            }
                                        }

                                        // If the spacing is too small and the current index is 0,
                                        // the zero-current text is set second and replaces the
                                        // too-close message.
                                        if (currentIndex == 0) {
                                            runOnUiThread {
                                                var msg =
                                                    resources.getString(R.string.zero_current_chosen)
                                                alertDialog.setMessage(
                                                    String.format(
                                                        msg,
                                                        ngroundCUR
                                                    )
                                                )
                                            }
                                        }
                                        // Parameters go out and the prepare starts only when both
                                        // the spacing and the current are acceptable.
                                        if (goodMeasurement && (currentIndex > 0)) {
                                            // The ground and current chosen above reach the instrument
                                            // before it sets them up
                                            ActualMeasurementActivity.sendParameters()
                                            // Same message form as the string branch, but it asks
                                            // for a single measurement and leads to
                                            // SingleMeasurementActivity.
                                            connHandlerGlobal.obtainMessage(
                                                ElgeoConnector.PREPARE_SINGLE_MEASUREMENT,
                                                komik,
                                                0,
                                                fun(err_res: ElgeoConnector.ErrorDesc) {
                                                    // The error display and the cancel are run through
                                                    // runOnUiThread because both touch the dialog.
                                                    if (err_res.code != E_OK) {
                                                        runOnUiThread {
                                                            ElgeoUtils.putErrorMessage(
                                                                alertDialog,
                                                                err_res,
                                                                applicationContext
                                                            )
                                                            alertDialog.cancel()
                                                        }
                                                        return
                                                    } else {
                                                        // Same 10% rule as the string branch. An expected
                                                        // 200 and a measured 230 give 0.15, which triggers
                                                        // the question.
                                                        if ((komik == 0) && ((((err_res.realCurrent > 0.1) && (current == 0)) || ((Math.abs(
                                                                err_res.realCurrent.toDouble() - current.toDouble()
                                                            ) / current.toDouble()) > 0.1)))
                                                        ) {
                                                            runOnUiThread {
                                                                alertDialog.cancel()
                                                                val alertDialogBuilder =
                                                                    AlertDialog.Builder(this)
                                                                alertDialogBuilder.setMessage(
                                                                    String.format(
                                                                        getString(R.string.current_mismatch),
                                                                        ngroundCUR,
                                                                        current,
                                                                        err_res.realCurrent
                                                                    )
                                                                )
                                                                alertDialogBuilder.setNegativeButton(
                                                                    getString(R.string.cancel)
                                                                ) { dialog_nested, which -> }
                                                                // Proceed stores the measured current and opens the
                                                                // single measurement screen.
                                                                alertDialogBuilder.setPositiveButton(
                                                                    getString(R.string.proceed)
                                                                ) { dialog_nested, _ ->
                                                                    current =
                                                                        err_res.realCurrent
                                                                    dialog_nested.cancel()
                                                                    startActivity(
                                                                        Intent(
                                                                            this@MeasurementActivity,
                                                                            SingleMeasurementActivity::class.java
                                                                        )
                                                                    )
                                                                }
                                                                alertDialogBuilder.show()
                                                            }
                                                            Log.d(
                                                                "MEAS_PDS",
                                                                "CURRENT BAD real = " + err_res.realCurrent + " expected = " + current
                                                            )
                                                            // Returns so the normal launch below does not also
                                                            // start the screen while the question is showing.
                                                            return
                                                        }
                                                        // The dialog's isShowing is tested first, and the
                                                        // cancel and launch are then posted together to the
                                                        // UI thread.
                                                        if (alertDialog.isShowing) {
                                                            runOnUiThread {
                                                                alertDialog.cancel()
                                                                startActivity(
                                                                    Intent(
                                                                        this@MeasurementActivity,
                                                                        SingleMeasurementActivity::class.java
                                                                    )
                                                                )
                                                            }
                                                        }
                                                    }
                                                }
                                            ).sendToTarget()
                                        }
                                    }
                                    else -> {
                                        // The full branch reads only the positions. It does no
                                        // ground or current lookup, sends no parameters and has no
                                        // spacing or current check.
                                        ActualMeasurementActivity.readCoordinates(sp)
                                        // Sends arg1 = komik in the same way, but its callback has
                                        // no current comparison.
                                        connHandlerGlobal.obtainMessage(
                                            ElgeoConnector.PREPARE_FULL_MEASUREMENT,
                                            komik,
                                            0,
                                            fun(err_res: ElgeoConnector.ErrorDesc) {
                                                // A failed full prepare reports the error and closes
                                                // the dialog without opening a screen.
                                                if (err_res.code != E_OK) {
                                                    ElgeoUtils.putErrorMessage(
                                                        alertDialog,
                                                        err_res,
                                                        applicationContext
                                                    )
                                                    alertDialog.cancel()
                                                } else {
                                                    // The screen opens only if the user has not
                                                    // dismissed the progress dialog while the prepare
                                                    // ran.
                                                    if (alertDialog.isShowing) {
                                                        alertDialog.cancel()
                                                        startActivity(
                                                            Intent(
                                                                this@MeasurementActivity,
                                                                ActualMeasurementActivity::class.java
                                                            )
                                                        )
                                                    }
                                                }
                                            }
                                        ).sendToTarget()
                                    }
                                }
                            }
                        } else {
                            // If switching the resistor off did not return E_OK, the error is shown
                            // and the chain stops here. The dialog is not cancelled by this code.
                            runOnUiThread {
                                // Reports the failed resistor-off reply through the same error
                                // helper that the prepare steps use.
                                ElgeoUtils.putErrorMessage(
                                    alertDialog,
                                    err_res,
                                    applicationContext
                                )
                            }
                        }
                    }
                // The chain starts by switching the resistor off. Only an E_OK reply moves on to the
                // prepare message for the chosen measurement type, and only a second E_OK opens a
                // measurement screen.
                connHandlerGlobal.obtainMessage(
                    ElgeoConnector.RESISTOR_OFF,
                    callback
                ).sendToTarget()
            }
        }
        // Holds the most recently created activity until it is destroyed.
        instance = this
    }

    /**
     * Clears the shared field when this activity goes away.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The identity check keeps a newer activity's reference when an older one is destroyed
        // after the newer one was created.
        if (instance === this) instance = null
    }

    override fun onResume() {
        super.onResume()
        // Reloads shared settings and the time points whenever the screen becomes visible again,
        // such as after returning from the settings screen.
        ElgeoUtils.readPreferences(application)
        ActualMeasurementActivity.initTimePoints()
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        // Start can be tapped only with an existing connection in the connected state and no
        // measurement in progress, and the check runs again on every resume.
        findViewById<Button>(R.id.button_start).setEnabled(
            (ElgeoConnector.connGlobal != null) && (ElgeoConnector.connGlobal!!.state == ElgeoConnector.STATE_CONNECTED) && !ActualMeasurementActivity.measuringNow
        )
        // The saved geometry values are shown read-only, and each one shows 0.0 when it has never
        // been stored.
        findViewById<TextView>(R.id.text_b_line).setText(prefs.getFloat("b_line", 0.0f).toString())
        findViewById<TextView>(R.id.text_b_stn).setText(prefs.getFloat("b_stn", 0.0f).toString())
        findViewById<TextView>(R.id.text_line).setText(prefs.getFloat("line", 0.0f).toString())
        findViewById<TextView>(R.id.text_a1).setText(prefs.getFloat("a1", 0.0f).toString())
        findViewById<TextView>(R.id.text_m1).setText(prefs.getFloat("m1", 0.0f).toString())
    }

    /**
     * Saves the field as text under "initial_ground", the same key and string form that onCreate
     * reads back with toInt.
     */
    override fun onPause() {
        super.onPause()
        val editor = PreferenceManager.getDefaultSharedPreferences(application).edit()
        // Problems while reading the field are only printed, and the editor is still applied
        // below.
        try {
            editor.putString (
                "initial_ground",
                findViewById<EditText>(R.id.edit_initial_ground).text.toString()
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // apply writes in the background. If it throws AbstractMethodError, commit performs the
        // same write synchronously.
        try {
            editor.apply()
        } catch (e: AbstractMethodError) {
            editor.commit()
        }
    }

    companion object {
        var instance: MeasurementActivity? = null
    }
}
