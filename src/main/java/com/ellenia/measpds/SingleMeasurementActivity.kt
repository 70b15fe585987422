/*
 * Runs the single measurement screen. The user picks pulse or pause mode and steps a range index
 * from 0 to 3 for each mode. Each range change recomputes ElgeoUtils.kcomp and sends the new
 * parameters through ActualMeasurementActivity.sendParameters. While the device is connected, the
 * screen polls it for the current voltage every 200 ms and shows the reading. State is shared
 * through static fields of ElgeoUtils, ActualMeasurementActivity and ElgeoConnector, and the one
 * polling Timer is kept in ElgeoUtils.timer. Each control handler stops polling before it changes
 * parameters and restarts it afterwards.
 */
package com.ellenia.measpds

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Timer
import java.util.TimerTask

class SingleMeasurementActivity : AppCompatActivity() {

    /**
     * Adds the normalized value of the last polled reading to SP, then asks the device for its
     * compensation voltage. Polling is paused while this happens.
     */
    private fun compensate() {
        stopTimer()
        // Nadc is written by the polling callback in startTimer, so this uses the reading most
        // recently shown on screen.
        ActualMeasurementActivity.SP += ElgeoUtils.UnormIP(ActualMeasurementActivity.Nadc)
        if (ElgeoConnector.connHandlerGlobal != null) {
            // The lambda is passed as the message object, and the returned value is stored in
            // ElgeoUtils.UComp.
            ElgeoConnector.connHandlerGlobal?.obtainMessage(ElgeoConnector.READ_UCOMP) { value: Int -> ElgeoUtils.UComp = value

            }!!.sendToTarget()
        }
        startTimer()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_measurement)
        // A stored mode of 0 means pause and any other value means pulse. The default of 0 selects
        // pause on first run.
        if (PreferenceManager.getDefaultSharedPreferences(application).getInt(
                "pulse_or_pause",
                    0
            ) == 0
        ) {
            findViewById<RadioButton>(R.id.radio_pause).setChecked(true)
            findViewById<RadioButton>(R.id.radio_pulse).setChecked(false)
        } else {
            findViewById<RadioButton>(R.id.radio_pause).setChecked(false)
            findViewById<RadioButton>(R.id.radio_pulse).setChecked(true)
        }

        findViewById<RadioButton>(R.id.radio_pause).setOnClickListener {
            stopTimer()
            findViewById<RadioButton>(R.id.radio_pause).setChecked(true)
            findViewById<RadioButton>(R.id.radio_pulse).setChecked(false)
            // This runs after the radio states are set, because updateRangeText reads the checked
            // button to choose which range to show.
            updateRangeText()
            ElgeoUtils.curRange = ElgeoUtils.v_rangeP
            // exp(r·ln 10) is 10^r, so kcomp = 10·(100/10^r)·kdac, truncated to Int and then to
            // Short. For example, with kdac 2, range 1 gives 10·10·2 = 200, and range 0 gives
            // 2000.
            ElgeoUtils.kcomp = (
                (10 * (100 / Math.exp(ElgeoUtils.curRange * Math.log(10.0))) * ElgeoUtils.kdac
                ).toInt().toShort()
            )
            ActualMeasurementActivity.sendParameters()
            startTimer()
        }
        findViewById<RadioButton>(R.id.radio_pulse).setOnClickListener {
            stopTimer()
            findViewById<RadioButton>(R.id.radio_pause).setChecked(false)
            findViewById<RadioButton>(R.id.radio_pulse).setChecked(true)
            updateRangeText()
            ElgeoUtils.curRange = ElgeoUtils.v_rangeI
            ElgeoUtils.kcomp = (
                (10 * (100 / Math.exp(ElgeoUtils.curRange * Math.log(10.0))) * ElgeoUtils.kdac
                ).toInt().toShort()
            )
            ActualMeasurementActivity.sendParameters()
            startTimer()
        }
        // Raises the range of the selected mode by one, capped at 3. It is ignored while a
        // measurement is running, but polling is still stopped and restarted. Parameters are
        // re-sent even when the range is already at the cap.
        findViewById<Button>(R.id.button_coarser).setOnClickListener(View.OnClickListener {
            stopTimer()
            if (!ActualMeasurementActivity.measuringNow) {
                if (findViewById<RadioButton>(R.id.radio_pulse).isChecked) {
                    if (ElgeoUtils.v_rangeI < 3) { ElgeoUtils.v_rangeI = ElgeoUtils.v_rangeI + 1 // moving range limit one step up
                        updateRangeText()
                    }
                    ElgeoUtils.curRange = ElgeoUtils.v_rangeI
                    ElgeoUtils.kcomp = (
                        (10 * (100 / Math.exp(ElgeoUtils.curRange * Math.log(10.0))) * ElgeoUtils.kdac
                        ).toInt().toShort()
                    )
                    ActualMeasurementActivity.sendParameters()
                } else {
                    if (ElgeoUtils.v_rangeP < 3) { ElgeoUtils.v_rangeP = ElgeoUtils.v_rangeP + 1 // moving range limit one step up
                        updateRangeText()
                    }
                    ElgeoUtils.curRange = ElgeoUtils.v_rangeP
                    ElgeoUtils.kcomp = (
                        (10 * (100 / Math.exp(ElgeoUtils.curRange * Math.log(10.0))) * ElgeoUtils.kdac
                        ).toInt().toShort()
                    )
                    ActualMeasurementActivity.sendParameters()
                }
            }
            startTimer()
        })

        // Lowers the range of the selected mode. Unlike the coarser button, this does not check
        // measuringNow.
        findViewById<Button>(R.id.button_finer).setOnClickListener {
            stopTimer()
            // find toggle button state - pulse or pause
            if (findViewById<RadioButton>(R.id.radio_pulse).isChecked) {
                if (ElgeoUtils.v_rangeI > 0) { ElgeoUtils.v_rangeI = (
                    ElgeoUtils.v_rangeI - 1
                ) // moving range limit one step down
                    updateRangeText()
                }
                ElgeoUtils.curRange = ElgeoUtils.v_rangeI
                ElgeoUtils.kcomp = (
                    (10 * (100 / Math.exp(ElgeoUtils.curRange * Math.log(10.0))) * ElgeoUtils.kdac
                    ).toInt().toShort()
                )
                ActualMeasurementActivity.sendParameters()
            } else {
                if (ElgeoUtils.v_rangeP > 0) { ElgeoUtils.v_rangeP = (
                    ElgeoUtils.v_rangeP - 1
                ) // moving range limit one step down
                    updateRangeText()
                }
                // A second decrement in pause mode takes 3 to 1, 2 to 0 and 1 to 0, and the index
                // never goes below 0.
                if (ElgeoUtils.v_rangeP > 0) ElgeoUtils.v_rangeP = (
                    ElgeoUtils.v_rangeP - 1
                ) // actually move range by two
                updateRangeText()
                ElgeoUtils.curRange = ElgeoUtils.v_rangeP
                ElgeoUtils.kcomp = (
                    (10 * (100 / Math.exp(ElgeoUtils.curRange * Math.log(10.0))) * ElgeoUtils.kdac
                    ).toInt().toShort()
                )
                ActualMeasurementActivity.sendParameters()
            }
            startTimer()
        }

        // Compensation runs only when no measurement is in progress.
        findViewById<Button>(R.id.button_comp).setOnClickListener {
            if (!ActualMeasurementActivity.measuringNow) {
                compensate()
            }
        }

        // The click is ignored unless a connection exists, is in STATE_CONNECTED, and no
        // measurement is running.
        findViewById<Button>(R.id.button_go).setOnClickListener(View.OnClickListener {
            if (ElgeoConnector.connGlobal == null || ElgeoConnector.connGlobal!!.state != ElgeoConnector.STATE_CONNECTED || ActualMeasurementActivity.measuringNow) {
                return@OnClickListener
            }
            val intent = Intent(this@SingleMeasurementActivity, ActualMeasurementActivity::class.java)
            startActivity(intent)
        })
    }

    /**
     * Returns early if a timer already exists, so repeated calls never schedule a second polling
     * task.
     */
    private fun startTimer() {
        if (ElgeoUtils.timer != null) {
            return
        }
        ElgeoUtils.timer = Timer()

        // polls the current voltage from the device and shows it
        class TimerHandler : Handler() {
            override fun handleMessage(msg: Message) {
                if (ElgeoConnector.connHandlerGlobal != null) {
                    // Each tick requests READ_UCUR from the connection handler with a callback
                    // that receives the raw reading.
                    ElgeoConnector.connHandlerGlobal?.obtainMessage(ElgeoConnector.READ_UCUR){ value: Int ->
                        ActualMeasurementActivity.Nadc = value
                        Log.d("MEAS_PDS", "got wuc = $value")
                        runOnUiThread {
                            // The gauge shows the reading as a fraction of 28000. For example,
                            // 14000 gives 0.5.
                            findViewById<VoltageView>(R.id.voltage_view).setValue(
                                value / 28000.0f
                            )
                        }

                        // A reading whose magnitude is above 28000 shows the overflow text in red
                        // at 25sp instead of a value.
                        if (Math.abs(value) > 28000) runOnUiThread {
                            findViewById<TextView>(R.id.voltage).setText(getString(R.string.Uimp_overflow))
                            findViewById<TextView>(R.id.voltage).setTextSize(
                                TypedValue.COMPLEX_UNIT_SP,
                                25f
                            )
                            findViewById<TextView>(R.id.voltage).setTextColor(
                                resources.getColor(R.color.red)
                            )
                        } else {
                            val voltage = ElgeoUtils.UnormIP(value) * 1000
                            // nFract is the number of integer digits and picks the decimals. For
                            // example, 5.3 mV gives floor(log10 6.3) = 0, so 3 decimals; 42 gives
                            // 1, so "42.00"; 250 gives 2, so "250.0"; 1500 gives 3, so "1500".
                            // From 9999 upward it falls back to 3 decimals.
                            val nFract =
                                Math.floor(Math.log10(1.0 + Math.abs(voltage))).toInt()
                            val mV = getString(R.string.milliVolts)
                            runOnUiThread {
                                val str = when (nFract) {
                                    1 -> {
                                        String.format("%4.2f %s", voltage, mV)
                                    }
                                    2 -> {
                                        String.format("%4.1f %s", voltage, mV)
                                    }
                                    3 -> {
                                        String.format("%4.0f %s", voltage, mV)
                                    }
                                    else -> {
                                        String.format("%4.3f %s", voltage, mV)
                                    }
                                }
                                findViewById<TextView>(R.id.voltage).setText(str)
                                findViewById<TextView>(R.id.voltage).setTextSize(
                                    TypedValue.COMPLEX_UNIT_SP,
                                    36f
                                )
                                findViewById<TextView>(R.id.voltage).setTextColor(
                                    resources.getColor(R.color.black)
                                )
                            }
                        }
                    }!!.sendToTarget()
                }
            }
        }

        val timerHandler = TimerHandler()
        // The TimerTask runs on the Timer's own thread and only posts message 1, so the request is
        // issued from the handler's thread.
        val timerTask = object : TimerTask() {
            override fun run() {
                timerHandler.obtainMessage(1).sendToTarget()
            }
        }
        if (ElgeoUtils.timer != null) {
            // The first run has no delay and later runs follow at a fixed rate of 200 ms.
            ElgeoUtils.timer!!.scheduleAtFixedRate(timerTask, 0, 200)
        }
    }

    /**
     * cancel stops future runs and purge drops the cancelled task. Clearing the field lets the
     * next startTimer create a new Timer.
     */
    private fun stopTimer() {
        if (ElgeoUtils.timer != null) {
            ElgeoUtils.timer!!.cancel()
        }
        if (ElgeoUtils.timer != null) {
            ElgeoUtils.timer!!.purge()
        }
        ElgeoUtils.timer = null
    }

    /**
     * The label indexes range_ip with v_rangeP or v_rangeI, so both indices must stay within that
     * array. Finer is disabled at 0 and coarser at 3, matching the limits the buttons enforce.
     */
    private fun updateRangeText() {
        if (findViewById<RadioButton>(R.id.radio_pause).isChecked) {
            findViewById<TextView>(R.id.text_range).setText(
                getString(R.string.range_pause) + " " +
                        resources.getStringArray(R.array.range_ip)[ElgeoUtils.v_rangeP]
            )
            findViewById<Button>(R.id.button_finer).setEnabled(ElgeoUtils.v_rangeP > 0)
            findViewById<Button>(R.id.button_coarser).setEnabled(ElgeoUtils.v_rangeP < 3)
        } else {
            findViewById<TextView>(R.id.text_range).setText(
                getString(R.string.range_pulse) + " " +
                        resources.getStringArray(R.array.range_ip)[ElgeoUtils.v_rangeI]
            )
            findViewById<Button>(R.id.button_finer).setEnabled(ElgeoUtils.v_rangeI > 0)
            findViewById<Button>(R.id.button_coarser).setEnabled(ElgeoUtils.v_rangeI < 3)
        }
    }

    /**
     * Saves the mode as 0 for pause or 1 for pulse, plus both ranges, under the keys read back by
     * onCreate and onResume.
     */
    override fun onPause() {
        Log.d("MEAS_PDS", "PAUSING MEASUREMENT ACTIVITY")
        super.onPause()
        stopTimer()
        val editor = PreferenceManager.getDefaultSharedPreferences(application).edit()
        if (findViewById<RadioButton>(R.id.radio_pause).isChecked) { editor.putInt("pulse_or_pause", 0)
        } else { editor.putInt("pulse_or_pause", 1)
        }
        editor.putInt("v_rangeI", ElgeoUtils.v_rangeI)
        editor.putInt("v_rangeP", ElgeoUtils.v_rangeP)
        // If apply throws AbstractMethodError, the save falls back to commit.
        try { editor.apply()
        } catch (e: AbstractMethodError) { editor.commit()
        }
    }

    /**
     * Restores both ranges from preferences, defaulting to 0. A negative curRange is replaced by
     * the pulse range.
     */
    protected override fun onResume() {
        super.onResume()
        val spf = PreferenceManager.getDefaultSharedPreferences(application)
        ElgeoUtils.v_rangeI = spf.getInt("v_rangeI", 0)
        ElgeoUtils.v_rangeP = spf.getInt("v_rangeP", 0)
        if (ElgeoUtils.curRange < 0) {
            ElgeoUtils.curRange = ElgeoUtils.v_rangeI
        }

        // While a measurement is running, this returns before refreshing the UI or starting
        // polling.
        if (ActualMeasurementActivity.measuringNow) {
            return
        }

        // update range text
        updateRangeText()
        if (ElgeoConnector.connGlobal == null) {
            return
        }
        if (ElgeoConnector.connGlobal!!.state == ElgeoConnector.STATE_CONNECTED) {
            // Sends the device PREPARE_SINGLE_MEASUREMENT_2 before polling begins, and only when
            // the connection is in STATE_CONNECTED.
            ElgeoConnector.connHandlerGlobal!!.obtainMessage(ElgeoConnector.PREPARE_SINGLE_MEASUREMENT_2).sendToTarget()

            startTimer()
        }
    }
}
