/*
 * Runs a chargeability measurement session. The activity shows live readings while a background
 * MeasurementThread drives the device through the shared ElgeoConnector handler. Companion-object
 * functions turn the received pulse records into pulse amplitude, pause samples, chargeability and
 * apparent resistance, then write them to a binary file and a text file. Control flows from
 * onCreate to startMeasurement and then to MeasurementThread.run, which measures once, goes
 * through a channel sequence, or does that for several grounds; each measurement passes through
 * runOne, GEN_START, runMeasurement, GEN_STOP and processData. All state lives in companion
 * fields: the thread posts requests and spins on volatile flags that handler callbacks or dialog
 * buttons set. setP, and with it initTimePoints, must run first, because chargeability divides by
 * TmeasP.
 */
package com.ellenia.measpds

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ellenia.measpds.ElgeoUtils.Companion.NacMAX
import com.ellenia.measpds.ElgeoUtils.Companion.calcTimePoints
import com.ellenia.measpds.ElgeoUtils.Companion.npointP
import com.ellenia.measpds.ElgeoUtils.Companion.putErrorMessage
import com.ellenia.measpds.ElgeoUtils.Companion.putErrorMessage_getStatus
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt

class ActualMeasurementActivity : AppCompatActivity() {

    /**
     * Runs on the measurement thread after a series of records ends. It combines the records in
     * datArray into one record in datDif, then splits that into the pulse value and the pause
     * samples and normalises them. It then updates resistance and chargeability, stores them in
     * preferences and, unless saveAfterStop was cleared, writes both files. Record k fills
     * datArray[k*(npointP+1)] up to datArray[k*(npointP+1)+npointP]; index 0 of a record is the
     * pulse value and indices 1..npointP are the pause samples.
     */
    private fun processData(datDif: DoubleArray, datArray: DoubleArray) {
        // only an even number of pulses is processed
        if (Nimp % 2 > 0) {
            // Decrementing the shared Nimp makes the saved files report the count that was
            // actually combined: 7 received records become 6 processed ones.
            Nimp--
        }
        val nimp = Nimp
        // With two records the result is half their difference: pulse values 3 and -3 give (3 -
        // (-3)) / 2 = 3.
        if (nimp == 2) {
            for (i in 0..npointP) {
                datDif[i] = (datArray[i] - datArray[(npointP + 1) + i]) / 2.0
            }
        }
        // After the even-count step these two branches never overlap: 4, 6 and 8 records land
        // here, and 10 or more in the next branch.
        if (nimp > 2 && nimp < 10) {
            for (i in 0..npointP) {
                datDif[i] = 0.0
            }
            // Windows start at record M-1 = 0, 2, 4 and so on, so 4 records give one window, 6
            // give two and 8 give three, which matches nimp/2 - 1.
            val filter_N = nimp / 2 - 1
            for (M in 1 until nimp - 2 step 2) {
                // The weights 1, -3, 3, -1 over four consecutive records sum to zero, so an offset
                // shared by the records cancels, and so does a linear trend (0 - 3 + 6 - 3 = 0).
                // Records x, -x, x, -x yield (x + 3x + 3x + x) / 8 = x.
                for (i in 0..npointP) datDif[i] += (datArray[(M - 1) * (npointP + 1) + i] -
                        3 * datArray[M * (npointP + 1) + i] +
                        3 * datArray[(M + 1) * (npointP + 1) + i] -
                        datArray[(M + 2) * (npointP + 1) + i]) / 8.0
            }
            // среднее арифметическое
            for (i in 0..npointP) datDif[i] /= filter_N.toDouble()
        }
        if (nimp > 8) {
            for (i in 0..npointP) {
                datDif[i] = 0.0
            }
            // Each step reads seven records, M-1 to M+6. Ten records give steps at M = 1 and 3 and
            // filter_N = 10/2 - 3 = 2, and the last index read is M+6 = nimp-1.
            val filter_N = nimp / 2 - 3
            for (M in 1 until nimp - 6 step 2) {
                for (i in 0..npointP) {
                    var f1 = (datArray[(M - 1) * (npointP + 1) + i] -
                            3 * datArray[M * (npointP + 1) + i] +
                            3 * datArray[(M + 1) * (npointP + 1) + i] -
                            datArray[(M + 2) * (npointP + 1) + i]) / 8.0
                    var f2 = (datArray[(M + 1) * (npointP + 1) + i] -
                            3 * datArray[(M + 2) * (npointP + 1) + i] +
                            3 * datArray[(M + 3) * (npointP + 1) + i] -
                            datArray[(M + 4) * (npointP + 1) + i]) / 8.0
                    var f3 = (datArray[(M + 3) * (npointP + 1) + i] -
                            3 * datArray[(M + 4) * (npointP + 1) + i] +
                            3 * datArray[(M + 5) * (npointP + 1) + i] -
                            datArray[(M + 6) * (npointP + 1) + i]) / 8.0
                    // median of three neighbouring filter outputs
                    if (f2 > f3) {
                        val t = f2
                        f2 = f3
                        f3 = t
                    }
                    // After the swap f2 <= f3, and these two lines leave the median in f3. For
                    // f1=5, f2=2, f3=4 nothing changes and 4 is added; for f1=1, f2=2, f3=4, f1
                    // becomes 2 and then f3 becomes 2.
                    if (!(f1 > f2)) f1 = f2
                    if (!(f1 > f3)) f3 = f1
                    datDif[i] += f3
                }
            }
            for (i in 0..npointP) datDif[i] /= filter_N.toDouble()
        }
        // A negative pulse value flips the pulse and every pause sample, so Uimp is positive
        // afterwards and the pause keeps its sign relative to the pulse. A zero pulse value takes
        // the else branch.
        Uimp = datDif[0]
        if (Uimp > 0) for (i in 0 until npointP) {
            pausDat!![i] = datDif[i + 1]
        } else {
            Uimp = -Uimp
            for (i in 0 until npointP) {
                pausDat!![i] = -datDif[i + 1]
            }
        }
        // normDataIP must run before updateResistance and chargeability, because both read the
        // scaled Uimp and pausDat.
        normDataIP()
        updateResistance()
        Chr = chargeability()
        // OldChr is what runMeasurement shows as the previous chargeability when the next
        // measurement starts.
        OldChr = Chr

        val editor = PreferenceManager.getDefaultSharedPreferences(application).edit()
        editor.putFloat("resistance", Ra.toFloat())
        editor.putFloat("chargeability", Chr.toFloat())
        editor.putFloat("Uimp", Uimp.toFloat())
        // If apply throws AbstractMethodError, commit writes the same edits synchronously instead.
        try {
            editor.apply()
        } catch (E: java.lang.AbstractMethodError) {
            editor.commit()
        }

        if (saveAfterStop) {
            val (fileName, filePath) = BipFilenameUtil.calculateFileName(application)
            // Drops the last three characters of the binary path and appends txt, so a path ending
            // in bip becomes the same path ending in txt.
            val txtPath = filePath.substring(0, filePath.length - 3) + "txt"
            // save_success is cleared first, so a failed binary write keeps run from opening the
            // plot view. The text file has its own try, so it is still attempted when the binary
            // write failed.
            save_success = false
            try {
                saveFile(filePath)
                ElgeoUtils.lastFileName = fileName
                ElgeoUtils.lastFilePath = filePath
                save_success = true
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(applicationContext, resources.getString(R.string.error_saving_file), Toast.LENGTH_SHORT).show()
                }
            }
            try {
                saveTxtFile(txtPath)
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(applicationContext, resources.getString(R.string.error_saving_file), Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Re-arms saving for the next measurement after the next-without-save button cleared it.
        saveAfterStop = true
    }

    /**
     * Called from onCreate only when no measurement is running. It resets the control flags, keeps
     * Save disabled until a second record arrives, and starts a new MeasurementThread bound to
     * this activity.
     */
    private fun startMeasurement()
    {
        measuringNow = true
        proceedToNext = false
        saveAfterStop = true
        findViewById<Button>(R.id.measdlg_save).setEnabled(false)
        findViewById<Button>(R.id.measdlg_next_no_save).setEnabled(ElgeoUtils.v_measType > 0)

        measurementThread = MeasurementThread(this)
        measurementThread?.start()
    }

    override fun onResume() {
        super.onResume()
        /* We need to update activity link in measurement thread */
        measurementThread?.activity = this

        // Labels are reset only when idle; during a measurement the thread keeps them up to date.
        if(!measuringNow) {
            findViewById<TextView>(R.id.measdlg_channel_m).text = resources.getString(R.string.measdlg_m)
            findViewById<TextView>(R.id.measdlg_channel_n).text = resources.getString(R.string.measdlg_n)
            findViewById<TextView>(R.id.measdlg_ground).text = resources.getString(R.string.measdlg_ground)
            findViewById<TextView>(R.id.measdlg_chargeability).text = resources.getString(R.string.measdlg_chargeability)
            findViewById<TextView>(R.id.measdlg_prev_chargeability).text = resources.getString(R.string.measdlg_prev_chargeability)

            findViewById<TextView>(R.id.measdlg_uimp).text = resources.getString(R.string.measdlg_uimp_empty)
            findViewById<TextView>(R.id.measdlg_error).text = resources.getString(R.string.measdlg_error)
            findViewById<TextView>(R.id.measdlg_npulses).text = resources.getString(R.string.measdlg_npulses)
        }
        setP()
    }

    /**
     * Reloads the settings into companion fields, resets the self-potential values and recomputes
     * the time points. It runs from onCreate and onResume, so settings changed elsewhere apply
     * when this screen returns.
     */
    fun setP() {
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)
        ErrorMax = prefs.getFloat("tolerance", 1.5f)

        ElgeoUtils.curRange = ElgeoUtils.v_rangeI
        // exp(r * ln 10) is 10^r, so the factor is 100, 10, 1 or 0.1 for ranges 0 to 3. For range
        // 2, kcomp is 10 * kdac, truncated to Int and then to Short.
        ElgeoUtils.kcomp = ((100 / exp(ElgeoUtils.curRange * ln(10.0))) * 10 * ElgeoUtils.kdac).toInt().toShort()
        Usp = 0.0
        SP = 0.0
        BufSP = 0.0
        ElgeoUtils.curRange = ElgeoUtils.v_rangeI

        initTimePoints()

        sequence_str = prefs.getString("string_sequence", "1 2")!!

        meas_step = prefs.getFloat("meas_step", 10.0f)
        m1 = prefs.getFloat("m1", 0.0f)
        // parseInt throws NumberFormatException if the stored text is not an integer.
        ngrounds = Integer.parseInt(prefs.getString("ngrounds", "1")!!)
        initial_ground = Integer.parseInt(prefs.getString("initial_ground", "1")!!)
        gen_step = prefs.getFloat("gen_step", 100.0f)
        ground_current_values = resources.getIntArray(R.array.ground_current_values)
        current_mismatch = getString(R.string.current_mismatch)
    }

    /**
     * Runs the whole session off the UI thread. It posts requests to
     * ElgeoConnector.connHandlerGlobal and spins on volatile companion flags that the request
     * callbacks or dialog buttons set. Most of these waits also check KILLED, which the terminate
     * button sets. activity can be replaced by onResume or be null, so every UI access goes
     * through activity?.
     */
    class MeasurementThread(@Volatile var activity: ActualMeasurementActivity?) : Thread() {
        @Volatile var KILLED = false

        /**
         * Ends the session: it sets proceedToNext so a running record loop stops, optionally stops
         * the connection, and brings MainActivity to the front, with CLEAR_TOP removing the
         * activities above it.
         */
        private fun cancelMeasurement(unregister: Boolean = false) {
            measuringNow = false
            proceedToNext = true
            if (unregister) {
                MainActivity.stopConnectionGlobal()
            }
            activity?.runOnUiThread {
                val intent = Intent(activity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                activity?.startActivity(intent)
            }
        }

        /**
         * Measures one pulse series. It first analyses the signal at range 2 to choose the input
         * ranges, then receives records until a stop condition, then stops the generator and
         * passes the records to processData. runOne calls it only after GEN_START succeeded and
         * with oneMeasurementActive set; it clears that flag at the end.
         */
        fun runMeasurement() {
            val connHandler: Handler = ElgeoConnector.connHandlerGlobal!!

            ElgeoUtils.curRange = ElgeoUtils.v_rangeI
            ElgeoUtils.kcomp = ((100.0 / exp(ElgeoUtils.curRange * ln(10.0))) * 10 * ElgeoUtils.kdac).toInt().toShort()

            Usp = 0.0
            SP = 0.0
            BufSP = 0.0
            // Resets the readings on screen for the new channel pair and ground, and shows the
            // previous chargeability.
            activity?.runOnUiThread(Runnable {
                val m_text = activity?.resources?.getString(R.string.measdlg_m)
                activity?.findViewById<TextView>(R.id.measdlg_channel_m)?.text = "$m_text ${ElgeoUtils.nchanM}"
                val n_text = activity?.resources?.getString(R.string.measdlg_n)
                activity?.findViewById<TextView>(R.id.measdlg_channel_n)?.text = "$n_text ${ElgeoUtils.nchanN}"

                val ground_text = activity?.resources?.getString(R.string.measdlg_ground)
                activity?.findViewById<TextView>(R.id.measdlg_ground)?.text = "$ground_text ${ElgeoUtils.ngroundCUR}"
                val current_text = activity?.resources?.getString(R.string.measdlg_current)
                if(current_text != null) {
                    activity?.findViewById<TextView>(R.id.measdlg_current)?.text = String.format(current_text, current)
                }
                activity?.findViewById<TextView>(R.id.measdlg_prev_chargeability)?.text = "${activity?.resources?.getString(R.string.measdlg_prev_chargeability)}${String.format(" %.2f %%", OldChr)}"
                activity?.findViewById<TextView>(R.id.measdlg_chargeability)?.text = activity?.resources?.getString(R.string.measdlg_chargeability)
                activity?.findViewById<TextView>(R.id.measdlg_resistance)?.text = activity?.resources?.getString(R.string.measdlg_resistance_empty)

                activity?.findViewById<TextView>(R.id.measdlg_uimp)?.text = activity?.resources?.getString(R.string.measdlg_uimp_empty)
                activity?.findViewById<TextView>(R.id.measdlg_error)?.text = activity?.resources?.getString(R.string.measdlg_error)
                activity?.findViewById<TextView>(R.id.measdlg_npulses)?.text = activity?.resources?.getString(R.string.measdlg_npulses)
            })
            // The analysis always runs at range 2, where kInd is 1, so the BufUmax rescaling below
            // starts from a factor of 1.
            ElgeoUtils.v_rangeI = 2
            ElgeoUtils.curRange = 2
            Log.d("MEAS_PDS", "ANALYZING SIGNAL")
            activity?.runOnUiThread(Runnable {
                if (activity != null) {
                    activity?.findViewById<TextView>(R.id.measdlg_title)?.text = activity?.resources?.getString(R.string.measdlg_title_analysis)
                }
            })
            ElgeoUtils.v_rangeI = 2
            ElgeoUtils.curRange = 2
            val kInd = 100.0 / exp(ElgeoUtils.curRange * ln(10.0))
            ElgeoUtils.kcomp = (10 * kInd * ElgeoUtils.kdac).toInt().toShort()
            // Removes every message and callback still queued on the connection handler before
            // the range 2 parameters and CALC_PERIOD are sent.
            connHandler.removeCallbacksAndMessages(null)
            sendParameters()

            var BufUmax = 0
            var Tizmer = 0.0
            // periodRecv is cleared before the request, so a value left over from an earlier
            // measurement cannot end the wait below.
            periodRecv = false

            // receives the result of the period calculation
            class PeriodHandler : (Int, Double, Double) -> Unit {
                override fun invoke(bufUmax: Int, uimp: Double, tizmer: Double) {
                    // The class captures the locals BufUmax and Tizmer, so these assignments are
                    // what the thread reads after the wait.
                    BufUmax = bufUmax
                    Uimp = uimp
                    Tizmer = tizmer
                    periodRecv = true
                }
            }

            val periodHandler = PeriodHandler()
            connHandler.obtainMessage(ElgeoConnector.CALC_PERIOD, periodHandler).sendToTarget()
            // dirty hack, we need to wait for the handler to finish before proceeding further
            while (!periodRecv && !KILLED);
            if(KILLED) {
                return
            }

            // Auto ranging by thresholds: Uimp 0.05 gives v_rangeI = 1, exactly 0.1 gives 2 and
            // exactly 0.008 gives 0. Tizmer selects v_rangeP with the same bounds.
            if (Uimp <= 0.008) ElgeoUtils.v_rangeI = 0
            if (Uimp > 0.008 && Uimp < 0.1) ElgeoUtils.v_rangeI = 1
            if (Uimp >= 0.1 && Uimp < 1) ElgeoUtils.v_rangeI = 2
            if (Uimp >= 1) ElgeoUtils.v_rangeI = 3
            if (Tizmer <= 0.008) ElgeoUtils.v_rangeP = 0
            if (Tizmer > 0.008 && Tizmer < 0.1) ElgeoUtils.v_rangeP = 1
            if (Tizmer >= 0.1 && Tizmer < 1) ElgeoUtils.v_rangeP = 2
            if (Tizmer >= 1) ElgeoUtils.v_rangeP = 3
            Log.d("MEAS_PDS", "auto range selection: v_rangeI = " + ElgeoUtils.v_rangeI + ", v_rangeP = " + ElgeoUtils.v_rangeP)
            // The device receives each range as 3 minus the index, so index 0 is written as 3 and
            // index 3 as 0. kshiftIP is indexed by the chosen range.
            connHandler.obtainMessage(ElgeoConnector.WRITE_WORD, adr_range, 3 - ElgeoUtils.v_rangeI).sendToTarget()
            connHandler.obtainMessage(ElgeoConnector.WRITE_WORD, adr_rangeP, 3 - ElgeoUtils.v_rangeP).sendToTarget()
            connHandler.obtainMessage(ElgeoConnector.WRITE_WORD, adr_KshiftI, ElgeoUtils.kshiftIP[ElgeoUtils.v_rangeI]).sendToTarget()
            connHandler.obtainMessage(ElgeoConnector.WRITE_WORD, adr_KshiftP, ElgeoUtils.kshiftIP[ElgeoUtils.v_rangeP]).sendToTarget()

            // Rescales the value measured at range 2 (kInd 1) to the new current range by 10^(2 -
            // v_rangeI): 500 becomes 5000 at range 1 and 50 at range 3.
            BufUmax = (BufUmax * (100 / exp(ElgeoUtils.v_rangeI * ln(10.0))) / kInd).toInt()
            Log.d("MEAS_PDS", "sending BufUmax = $BufUmax")
            connHandler.obtainMessage(ElgeoConnector.WRITE_WORD, adr_BufUmax, BufUmax).sendToTarget()

            Log.d("MEAS_PDS", "MEASURING")
            activity?.runOnUiThread {
                activity?.findViewById<TextView>(R.id.measdlg_title)?.text = activity?.resources?.getString(R.string.measdlg_title_measuring)
            }

            Chr = 0.0

            // datArray holds up to NacMAX records of npointP+1 values each; datDif receives the
            // combined record.
            val datArray = DoubleArray(((npointP + 1) * NacMAX))
            val datDif = DoubleArray((npointP + 1))
            Error = 0.0
            Nimp = 0
            breakloop = false

            pausDat = DoubleArray(npointP)
            BufPausDat = DoubleArray(npointP)
            // The callback runs once per record. NacumDSP counts down, and Nimp = NacMAX -
            // NacumDSP + 1, so NacumDSP equal to NacMAX is record 1 and NacumDSP 1 is record
            // NacMAX. The return value steers the reader: 1 asks for more records, 2 ends after
            // the last record and 0 ends early. Every early end except the out-of-range count also
            // sets breakloop, which releases the wait after this request.
            connHandler.obtainMessage(ElgeoConnector.READ_MEASUREMENT, npointP, 0, fun(NacumDSP: Int, datFromDSP: DoubleArray): Int {
                Log.d("MEAS_PDS", "received NacumDSP = $NacumDSP")

                // On a sync error the callback shows a dialog and blocks until OK or KILLED; OK
                // cancels the measurement and returns to MainActivity.
                if(NacumDSP == ElgeoConnector.SYNC_ERROR) {
                    syncerror_done = false
                    activity?.runOnUiThread(Runnable {
                        if (activity != null) {
                            activity?.runOnUiThread(Runnable {
                                val localBuilder = AlertDialog.Builder(activity)
                                localBuilder.setPositiveButton("OK", DialogInterface.OnClickListener { dialogInterface, i ->
                                    measuringNow = false
                                    cancelMeasurement(false)
                                    syncerror_done = true
                                })
                                val dialog = localBuilder.create()
                                val title = activity?.resources?.getString(R.string.error_sync)
                                dialog.setMessage(title)
                                dialog.show()
                            })
                        }
                    })
                    while(!syncerror_done && !KILLED) {
                        // wait for dialog to be closed.
                        // if connection dies, don't wait for closing
                    }
                    breakloop = true
                    return 0
                }

                val npData = datFromDSP.size

                val NpointDSP = npointP

                Nimp = NacMAX - NacumDSP + 1
                if (Nimp < 1 || Nimp > NacMAX) {
                    Log.d("MEAS_PDS", "Unexpected NacumDSP = $NacumDSP (NacMAX = $NacMAX)")
                    return 0
                }

                // A result can be computed from the second record on, so Save is enabled then.
                if(Nimp > 1) {
                    activity?.runOnUiThread {
                        activity?.findViewById<Button>(R.id.measdlg_save)?.setEnabled(true)
                    }
                }

                // The record goes into slot Nimp-1, so a repeated NacumDSP overwrites its slot
                // rather than adding a record.
                for (i2 in 0..NpointDSP) {
                    datArray[(Nimp - 1) * (NpointDSP + 1) + i2] = datFromDSP[i2]
                }
                // This test runs before the even-count filtering below, so it sees the Error from
                // the previous even count. Error from 6 records is tested when record 7 arrives,
                // and processData then drops back to 6. The earliest stop is at record 5, using
                // the Error computed at 4.
                if(Nimp > 4 && Error < ErrorMax) {
                    Log.d("MEAS_PDS", "error (" + Error + ") < ErrorMax (" + ErrorMax + "), breaking loop")
                    breakloop = true
                    return 0
                }
                // proceedToNext is set by the Save and next buttons and by cancelMeasurement; the
                // record just stored is kept.
                if (proceedToNext) {
                    Log.d("MEAS_PDS", "interrupt requested, breaking loop")
                    breakloop = true
                    return 0
                }
                // The two-record result becomes the first BufPausDat, which the four-record result
                // is compared against for Error; Error itself stays 0 here.
                if (Nimp == 2) {
                    for (i in 0..NpointDSP) {
                        datDif[i] = (datArray[i] - datArray[(NpointDSP + 1) + i]) / 2.0
                        Log.d("MEAS_PDS", "got datDif[$i] = ${datDif[i]}")
                    }
                    Uimp = datDif[0]
                    if (Uimp > 0) for (i in 0 until NpointDSP) {
                        pausDat!![i] = datDif[i + 1]
                    } else {
                        Uimp = -Uimp
                        for (i in 0 until NpointDSP) {
                            pausDat!![i] = -datDif[i + 1]
                        }
                    }
                    normDataIP()
                    Chr = chargeability()
                    for (i in 0 until NpointDSP) {
                        BufPausDat!![i] = pausDat!![i]
                    }
                }
                // данных много - выполняем фильтрацию
                if (Nimp > 2 && Nimp % 2 == 0) {
                    for (i in 0..NpointDSP) {
                        datDif[i] = 0.0
                    }
                    val filter_N = Nimp / 2 - 1
                    var M = 1
                    // Uses the same windows as the middle branch of processData, but for every
                    // even count and without a median stage. processData uses the median for ten
                    // or more records, so the final values can differ from the last ones shown
                    // here.
                    while (M < Nimp - 2) {
                        for (i in 0..NpointDSP) datDif[i] += (datArray[(M - 1) * (NpointDSP + 1) + i] -
                                3 * datArray[M * (NpointDSP + 1) + i] +
                                3 * datArray[(M + 1) * (NpointDSP + 1) + i] -
                                datArray[(M + 2) * (NpointDSP + 1) + i]) / 8.0
                        M += 2
                    }
                    // среднее арифметическое
                    for (i in 0..NpointDSP) datDif[i] /= filter_N.toDouble()
                    Uimp = datDif[0]
                    if (Uimp > 0) for (i in 0 until NpointDSP) {
                        pausDat!![i] = datDif[i + 1]
                    } else {
                        Uimp = -Uimp
                        for (i in 0 until NpointDSP) {
                            pausDat!![i] = -datDif[i + 1]
                        }
                    }
                    normDataIP()
                    Chr = chargeability()

                    // Error is the sum of absolute changes against the previous even-count result,
                    // as a percent of the sum of absolute values; meanAbs holds a sum. Sums of
                    // 0.002 and 0.00002 give 1 %. A sum at or below 0.00001 sets Error to 1 000
                    // 000, far above the default tolerance of 1.5.
                    var meanAbs = 0.0
                    for (i in 0 until  NpointDSP) {
                        meanAbs += abs(pausDat!![i])
                    }
                    Error = 0.0
                    for (i in 0 until NpointDSP) {
                        Error += abs(pausDat!![i] - BufPausDat!![i])
                    }
                    if (meanAbs > 0.00001) Error = 100.0 * Error / meanAbs
                    else Error = 1000000.0
                    // The current result becomes the reference for the next even count.
                    for (i in 0 until NpointDSP) BufPausDat!![i] = pausDat!![i]

                    activity?.runOnUiThread(Runnable() {
                        activity?.findViewById<TextView>(R.id.measdlg_error)?.text = "${activity?.resources?.getString(R.string.measdlg_error)}${String.format(" %.2f %%", Error)}"
                    });
                }
                // Chargeability, pulse voltage (shown in mV) and resistance are refreshed only on
                // even counts, when a new combined result exists.
                if(Nimp % 2 == 0) {
                    activity?.runOnUiThread(Runnable() {
                        activity?.findViewById<TextView>(R.id.measdlg_chargeability)?.text = "${activity?.resources?.getString(R.string.measdlg_chargeability)}${String.format(" %.2f %%", Chr)}"
                        val u_text = activity?.resources?.getString(R.string.measdlg_uimp)
                        if(u_text != null) {
                            activity?.findViewById<TextView>(R.id.measdlg_uimp)?.text = String.format(u_text, Uimp * 1000.0)
                        }
                        ActualMeasurementActivity.updateResistance()
                        val r_text = activity?.resources?.getString(R.string.measdlg_resistance)
                        if(r_text != null) {
                            activity?.findViewById<TextView>(R.id.measdlg_resistance)?.text = String.format(r_text, Ra)
                        }
                    });
                }
                activity?.runOnUiThread(Runnable() {
                    activity?.findViewById<TextView>(R.id.measdlg_npulses)?.text = "${activity?.resources?.getString(R.string.measdlg_npulses)} $Nimp"
                });


                // Record NacMAX ends the series with code 2.
                if (Nimp < NacMAX) {
                    // continue measurements
                    return 1
                } else {
                    // terminate measurements
                    breakloop = true
                    return 2
                }
            }).sendToTarget()

            // Spins until the callback sets breakloop or the terminate button sets KILLED.
            while (!breakloop && !KILLED) {}
            if(KILLED) {
                Log.d("MEAS_PDS", "connection was killed, exiting measurement thread")
                return
            }
            Log.d("MEAS_PDS", "done one measurement")
            // Cleared before GEN_STOP, so only this request's callback or its error dialog can
            // release the wait below.
            genstop_done = false

            // stop generator
            connHandler.obtainMessage(ElgeoConnector.GEN_STOP, fun(errorDesc: ElgeoConnector.ErrorDesc) {
                // oneMeasurementActive is cleared as soon as the stop is answered; on an error
                // code the dialog's OK ends the session.
                oneMeasurementActive = false
                // E_OK is the normal completion code of the device
                if (errorDesc.code != E_OK && activity != null) {
                    // handling connection errors
                    activity?.runOnUiThread(Runnable {
                        val localBuilder = AlertDialog.Builder(activity)
                        localBuilder.setPositiveButton("OK", DialogInterface.OnClickListener { dialogInterface, i ->
                            measuringNow = false
                            cancelMeasurement(unregister = false)
                            genstop_done = true
                        })
                        val dialog = localBuilder.create()
                        putErrorMessage(dialog, errorDesc, activity!!.applicationContext)
                        dialog.show()
                    })
                } else {
                    genstop_done = true
                }
            }).sendToTarget()

            // This wait ends on measuringNow rather than KILLED; terminate clears both, and the
            // error dialog's OK clears measuringNow.
            while(!genstop_done && measuringNow) {
                // wait for dialog to be closed.
                // if connection dies, don't wait for closing
            }

            // With a single record there is nothing to combine, so nothing is processed or saved.
            if(Nimp > 1) {
                activity?.processData(datDif, datArray)
            }
            oneMeasurementActive = false
        }

        /**
         * Performs one measurement including the generator start. It waits until a previous
         * measurement clears oneMeasurementActive, claims the flag, starts the generator and waits
         * for the answer. Then it calls runMeasurement and waits until the flag is clear again. A
         * failed start opens a dialog whose OK sets KILLED, which ends this call and any loop
         * around it.
         */
        fun runOne() {
            activity?.runOnUiThread {
                activity?.findViewById<Button>(R.id.measdlg_save)?.setEnabled(false)
                activity?.findViewById<Button>(R.id.measdlg_next_no_save)?.setEnabled(ElgeoUtils.v_measType > 0)
            }

            while(oneMeasurementActive && !KILLED){
                // wait for dialog to be closed.
                // if connection dies, don't wait for closing
            }
            if(KILLED) {
                return
            }
            oneMeasurementActive = true

            // Clears a stop request left by the previous pair, so the new series is not cut short
            // after its first record.
            proceedToNext = false
            val connHandler: Handler = ElgeoConnector.connHandlerGlobal!!

            // start generator
            genstart_done = false
            connHandler.obtainMessage(ElgeoConnector.GEN_START, fun(errorDesc: ElgeoConnector.ErrorDesc) {
                if (errorDesc.code != E_OK) {
                    val localBuilder = AlertDialog.Builder(activity)
                    localBuilder.setPositiveButton("OK", DialogInterface.OnClickListener { dialogInterface, i ->
                        measuringNow = false
                        cancelMeasurement(false)
                        // Without the generator nothing is measured: the thread ends as on terminate
                        KILLED = true
                        oneMeasurementActive = false
                        genstart_done = true
                    })
                    activity?.runOnUiThread(Runnable() {
                        // Created on the UI thread, so that its buttons are handled there too
                        val dialog = localBuilder.create()
                        putErrorMessage(dialog, errorDesc, activity!!.applicationContext)
                        dialog.show()
                    })
                } else{
                    genstart_done = true
                }
            }).sendToTarget()
            while(!genstart_done && !KILLED) {
                // wait for dialog to be closed.
                // if connection dies, don't wait for closing
            }
            if(KILLED) {
                return
            }

            runMeasurement()

            if(KILLED) {
                return
            }
            while(oneMeasurementActive && !KILLED){
                // wait for one measurement to be closed.
                // if connection dies, don't wait for closing
            }
        }

        /**
         * sequence_str holds "M N" pairs separated by ";", for example "1 2;2 3". Spaces around a
         * pair are ignored, but inside it the two integers need exactly one space between them;
         * otherwise parsing throws NumberFormatException.
         */
        fun runChannels() {
            // go through the channel pairs of the sequence
            for(seq in sequence_str.split(";")) {
                // Once KILLED is set, the remaining entries are passed over without any work.
                if(KILLED) continue
                // An empty entry, as an empty sequence or a trailing ";" leaves, holds no pair.
                if(seq.isBlank()) continue
                val seq_str = seq.trim().split(" ")
                // An entry with a single number makes seq_str[1] throw IndexOutOfBoundsException.
                ElgeoUtils.nchanM = Integer.parseInt((seq_str[0]))
                ElgeoUtils.nchanN = Integer.parseInt((seq_str[1]))

                if(ElgeoUtils.nchanM == ElgeoUtils.nchanN) {
                    Log.d("MEAS_PDS", "SKipping equal channels")
                    continue
                }
                // A channel number above nmeasArray skips the pair; channel 1 is the first
                // position, as the xM formula shows.
                if(ElgeoUtils.nchanM > ElgeoUtils.nmeasArray) {
                    Log.d("MEAS_PDS", "SKipping channels M = " + ElgeoUtils.nchanM)
                    continue
                }
                if(ElgeoUtils.nchanN > ElgeoUtils.nmeasArray) {
                    Log.d("MEAS_PDS", "SKipping channels N = " + ElgeoUtils.nchanN)
                    continue
                }
                // With m1 0, step 10, M 2 and N 3 this gives xM 10, xN 20 and Piket 15.
                xM = m1 + (ElgeoUtils.nchanM - 1) * meas_step
                xN = m1 + (ElgeoUtils.nchanN - 1) * meas_step
                Piket = (xM + xN) / 2
                sendParameters()
                // M and N must not be too close to A
                if ((abs(xM - xA) <= meas_step / 10f) || (abs(xN - xA) <= meas_step / 10f)) {
                    activity?.runOnUiThread {
                        Toast.makeText(activity?.applicationContext, activity?.resources?.getString(R.string.too_close), Toast.LENGTH_LONG).show()
                    }
                    continue
                }
                // select measurement channel pair
                channels_done = false
                var skipped = false
                val connHandler: Handler = ElgeoConnector.connHandlerGlobal!!
                connHandler.obtainMessage(ElgeoConnector.SET_MEAS_CHANNELS, fun(errorDesc: ElgeoConnector.ErrorDesc) {
                    if (errorDesc.code != E_OK) {
                        skipped = true
                        val localBuilder = AlertDialog.Builder(activity)
                        localBuilder.setPositiveButton("OK", DialogInterface.OnClickListener { dialogInterface, i ->
                            measuringNow = false
                            channels_done = true
                        })
                        if (activity != null) {
                            activity?.runOnUiThread(Runnable() {
                                // Created on the UI thread, so that its buttons are handled there too
                                val dialog = localBuilder.create()
                                putErrorMessage(dialog, errorDesc, activity!!.applicationContext)
                                dialog.show()
                            })
                        } else {
                            channels_done = true
                        }
                    } else{
                        channels_done = true
                    }
                }).sendToTarget()
                while(!channels_done && !KILLED) {
                    // wait for dialog to be closed.
                    // if connection dies, don't wait for closing
                }
                if(KILLED) {
                    return
                }
                if(!skipped) {
                    // Posted to the same handler just before runOne, so it is queued ahead of
                    // GEN_START.
                    connHandler.obtainMessage(ElgeoConnector.PREPARE_SINGLE_MEASUREMENT_2).sendToTarget()
                    runOne()
                }
            }
        }

        /**
         * Chooses the mode from v_measType: 0 measures once with the current channels, 1 goes
         * through the channel sequence, and any other value repeats the sequence for each ground.
         * If not killed, it afterwards clears measuringNow and, on the UI thread, advances m1 by
         * meas_shift. In single mode with a saved file it then opens the plots, and in the other
         * modes it closes the activity.
         */
        override fun run() {
            // This local SP is the preferences object and hides the companion double SP inside
            // run.
            val SP: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity?.application)
            if(ElgeoUtils.v_measType == 0) {
                runOne()
            } else if(ElgeoUtils.v_measType == 1) {
                runChannels()
            } else {
                val connHandler: Handler = ElgeoConnector.connHandlerGlobal!!
                // multi-ground
                for(idg in ActualMeasurementActivity.initial_ground..ActualMeasurementActivity.ngrounds) {
                    if(KILLED) {
                        break
                    }
                    // select ground and current
                    ElgeoUtils.ngroundCUR = idg
                    // With a1 0 and gen_step 100, ground 3 puts A at 200.
                    xA = SP.getFloat("a1", 0.0f) + (ElgeoUtils.ngroundCUR - 1) * gen_step
                    ElgeoUtils.currentIndex = GeneratorSettingsActivity.groundCurrentIndices[ElgeoUtils.ngroundCUR - 1]
                    current = ground_current_values[ElgeoUtils.currentIndex]
                    // The previous chargeability shown is cleared for each ground.
                    OldChr = 0.0
                    if (ElgeoUtils.currentIndex == 0) {
                        // current is 0: tell the user and stop going through the grounds
                        zerocurrent_done = false

                        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                            zerocurrent_done = true
                        }
                        val builder = AlertDialog.Builder(activity)
                        builder.setPositiveButton("OK", dialogClickListener)
                        if(activity != null) {
                            activity?.runOnUiThread {
                                val dialog = builder.create()
                                if (activity != null) {
                                    val current_zero = activity!!.resources.getString(R.string.zero_current_chosen)
                                    dialog.setMessage(String.format(current_zero, ElgeoUtils.ngroundCUR))
                                }
                                dialog.show()
                            }
                        } else {
                            zerocurrent_done = true
                        }
                        while(!zerocurrent_done && !KILLED) {
                            // wait for dialog to be closed.
                            // if connection dies, don't wait for closing
                        }
                        // After the dialog, a zero current ends the whole ground loop; later
                        // grounds are not tried.
                        break
                    } else {
                        // check the current on this ground, then proceed to measurements
                        keep_ground = true
                        sendParameters()
                        waiting_dlg = true
                        connHandler.obtainMessage(ElgeoConnector.CHECK_STABILITY, idg, GeneratorSettingsActivity.groundCurrentIndices[idg - 1], fun (errorDesc: ElgeoConnector.ErrorDesc) {
                            Log.d("MEAS_PDS", "got rc = ${errorDesc.code}, genStatus = ${errorDesc.genStatus}, current = ${errorDesc.realCurrent}")
                            // The check runs on the UI thread because a failure opens a dialog.
                            // realCurrent is assigned to the Int current, so the + 0.0 in the test
                            // makes the division Double: 40 / 500 gives 0.08 instead of 0.
                            activity?.runOnUiThread {
                                // The current is accepted when the device reports E_OK and the real
                                // current is within 10 % of the expected one. Expected 500 and
                                // real 460 passes (8 %); 440 does not (12 %).
                                if (errorDesc.code == E_OK && Math.abs(errorDesc.realCurrent - current + 0.0) / current <= 0.1) {
                                    waiting_dlg = false
                                    return@runOnUiThread
                                }

                                if (activity != null) {
                                    Log.d("MEAS_PDS", "CURRENT BAD real = ${errorDesc.realCurrent} expected = $current")

                                    val builder = AlertDialog.Builder(activity)
                                    // Proceed keeps the ground and uses the measured current from
                                    // then on, in the resistance and in the saved files.
                                    builder.setPositiveButton(activity?.resources?.getString(R.string.proceed), DialogInterface.OnClickListener { dialog, which ->
                                        current = errorDesc.realCurrent
                                        waiting_dlg = false
                                        keep_ground = true
                                    })
                                    builder.setNegativeButton(activity?.resources?.getString(R.string.skip), DialogInterface.OnClickListener { dialog, which ->
                                        waiting_dlg = false
                                        keep_ground = false
                                    })
                                    val dialog = builder.create()
                                    if(errorDesc.code == E_OK) {
                                        dialog.setMessage(String.format(current_mismatch, ElgeoUtils.ngroundCUR, current, errorDesc.realCurrent))
                                    } else {
                                        putErrorMessage_getStatus(dialog, errorDesc, activity!!.applicationContext, false)
                                    }
                                    dialog.show()
                                }
                            }
                        }).sendToTarget()
                        while(waiting_dlg && !KILLED) {
                            // wait for dialog to be closed.
                            // if connection dies, don't wait for closing
                        }
                        if(KILLED) {
                            break
                        }
                        if(!keep_ground) {
                            // User don't want to proceed with current level (wrong current).
                            keep_ground = true
                            continue
                        }
                        runChannels()
                        if(KILLED) {
                            break
                        }
                    }
                }
            }

            // After terminate the loop exits without shifting m1 or closing the screen.
            if(KILLED) {
                return
            }
            measuringNow = false
            activity?.runOnUiThread(Runnable(){
                // shift by 'meas_shift'
                val SP: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity?.application)
                m1 += SP.getFloat("meas_shift", 10.0f) // m1 for shot n+1
                var editor = SP.edit()
                // Stored so that the next setP reads the shifted start: m1 0 with the default
                // shift of 10 becomes 10.
                editor.putFloat("m1", m1)
                Log.d("MEAS_PDS", "Saving new m1 = $m1")
                try {
                    editor.apply()
                } catch (E: java.lang.AbstractMethodError) {
                    editor.commit()
                }

                // Если обработка была автоматическая, то сразу переключаемся на просмотр графиков
                if(ElgeoUtils.v_measType == 0 && save_success) {
                    val viewPlots = Intent(activity, PlotActivity::class.java)
                    viewPlots.putExtra("path_to_bip", ElgeoUtils.lastFilePath)
                    activity?.startActivity(viewPlots)
                }
                if(ElgeoUtils.v_measType > 0) {
                    activity?.finish()
                }
            })
        }
    }

    /**
     * super runs first; while measuring, this also stops the connection and returns to
     * MainActivity with CLEAR_TOP.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if(measuringNow) {
            measuringNow = false
            MainActivity.stopConnectionGlobal()

            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // saveTxtFile reads all of its labels through sContext, so it must be set before any file
        // is saved.
        sContext = this

        setP()

        setContentView(R.layout.activity_actual_measurement)
        // A recreated activity finds measuringNow set and attaches to the running thread in
        // onResume instead of starting a second one.
        if(!measuringNow) {
            startMeasurement()
        }
        if(ElgeoUtils.v_measType == 0) {
            findViewById<Button>(R.id.measdlg_next_no_save).setEnabled(false)
            findViewById<Button>(R.id.measdlg_save).setText(getString(R.string.measdlg_save))
        } else {
            findViewById<Button>(R.id.measdlg_next_no_save).setEnabled(ElgeoUtils.v_measType > 0)
            findViewById<Button>(R.id.measdlg_save).setText(getString(R.string.next_save))
        }

        val terminateButton = findViewById<Button>(R.id.measdlg_terminate)
        // Terminate sets KILLED, which most waits in the thread check; interrupt alone does not
        // end a busy loop. It also clears the flags, so a new activity can start a fresh
        // measurement.
        terminateButton.setOnClickListener {
            measurementThread?.KILLED = true
            measurementThread?.interrupt()
            measurementThread = null
            measuringNow = false
            oneMeasurementActive = false
            /* We need to remove any old instance of main activity  */
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        val saveButton = findViewById<Button>(R.id.measdlg_save)
        // Save and next-without-save both stop the series at the next record through
        // proceedToNext; only saveAfterStop differs, and processData reads it to decide whether
        // files are written.
        saveButton.setOnClickListener {
            findViewById<Button>(R.id.measdlg_save).setEnabled(false)
            findViewById<Button>(R.id.measdlg_next_no_save).setEnabled(false)
            findViewById<TextView>(R.id.measdlg_title).text = resources.getString(R.string.measdlg_title_terminating)
            proceedToNext = true
            saveAfterStop = true
        }

        val next_noSaveButton = findViewById<Button>(R.id.measdlg_next_no_save)
        next_noSaveButton.setOnClickListener {
            findViewById<Button>(R.id.measdlg_save).setEnabled(false)
            findViewById<Button>(R.id.measdlg_next_no_save).setEnabled(false)
            findViewById<TextView>(R.id.measdlg_title).text = resources.getString(R.string.measdlg_title_terminating)
            proceedToNext = true
            saveAfterStop = false
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        var sContext: Context? = null

        /**
         * Largest number of time points; it is passed to calcTimePoints, while loops use npointP.
         */
        const val NpointPMax = 32
        var xA = 0.0f
        var xM = 0.0f
        var xN = 0.0f
        var yA = 0.0f
        var yM = 0.0f
        var yN = 0.0f
        var xB = 0.0f
        var yB = 0.0f
        var Piket = 0.0f

        var Usp = 0.0  // среднеe показаниe ADC
        var SP = 0.0 // нуль при нулевом токе и отрицательность самопроизвольных потенциалов
        var BufSP = 0.0 // нуль при нулевом токе и отрицательность самопроизвольных потенциалов
        /**
         * The pulse value. After normDataIP it is in volts: the text file writes it multiplied by
         * 1000 as millivolts.
         */
        var Uimp = 0.0
        /**
         * Chr is the latest chargeability in percent; OldChr is the one from the previous
         * measurement, shown as previous.
         */
        var Chr = 0.0
        var OldChr = 0.0
        /**
         * Percent change between successive combined results; compared with ErrorMax to stop
         * early.
         */
        var Error = 0.0

        /**
         * pausDat holds npointP normalised pause samples; BufPausDat holds the previous result
         * they are compared with for Error.
         */
        var pausDat: DoubleArray? = null
        var BufPausDat: DoubleArray? = null
        /**
         * Number of records received in the current series; -1 until runMeasurement sets it to 0.
         */
        var Nimp = -1

        var tu: DoubleArray? = null
        var tstrob: DoubleArray? = null
        /**
         * Sum of ln(tstrob[i]) over npointP points; chargeability divides by it.
         */
        var TmeasP = 0.0

        /**
         * Ra is the apparent resistance from updateResistance. current is the expected current, or
         * the measured one after Proceed; the text file labels it in milliamperes.
         */
        var Ra = 0.0
        var current = 0

        /**
         * Tolerance in percent, read from the preference tolerance; Error below it after record 4
         * ends the series.
         */
        var ErrorMax = 1.5f

        var current_mismatch = ""

        var Nadc = 0

        /**
         * Handshake flags between the measurement thread and the UI or handler callbacks; they are
         * volatile so the thread's spin loops see changes made on other threads.
         */
        @Volatile var measurementThread: MeasurementThread? = null
        @Volatile var measuringNow = false
        @Volatile var oneMeasurementActive = false
        @Volatile var keep_ground = false
        @Volatile var waiting_dlg = false
        @Volatile var genstart_done = false
        @Volatile var genstop_done = false
        @Volatile var channels_done = false
        @Volatile var zerocurrent_done = false
        @Volatile var syncerror_done = false

        /**
         * Set by the buttons to stop the series at the next record; saveAfterStop decides whether
         * processData writes files.
         */
        var proceedToNext = false
        var saveAfterStop = true
        var sequence_str = ""
        var meas_step = 0.0f
        var m1 = 0.0f
        var ngrounds = 0
        var initial_ground = 0
        var gen_step = 0.0f
        var ground_current_values = IntArray(0)
        var save_success = false

        /**
         * periodRecv is released by the period callback and breakloop by the record callback.
         */
        @Volatile var periodRecv = false
        @Volatile var breakloop = false

        /**
         * Sends the parameter array built by ElgeoUtils.makePrmArray; if there is no handler,
         * nothing is sent.
         */
        fun sendParameters() {
            ElgeoConnector.connHandlerGlobal?.obtainMessage(ElgeoConnector.WRITE_PARAMETERS, ElgeoUtils.makePrmArray())?.sendToTarget()
        }

        /**
         * Recomputes all electrode coordinates from preferences: A from ground number and
         * generator step, M and N from channel numbers and step, every y from line, and B from its
         * own keys.
         */
        fun readCoordinates(prefs: SharedPreferences) {
            val meas_step = prefs.getFloat("meas_step", 10.0f)
            xA = prefs.getFloat("a1", 0.0f) + (ElgeoUtils.ngroundCUR - 1) * prefs.getFloat("gen_step", 100.0f)
            xM = prefs.getFloat("m1", 0.0f) + (ElgeoUtils.nchanM - 1) * meas_step
            xN = prefs.getFloat("m1", 0.0f) + (ElgeoUtils.nchanN - 1) * meas_step
            yA = prefs.getFloat("line", 0.0f)
            yM = yA
            yN = yA
            xB = prefs.getFloat("b_stn", 10000.0f)
            yB = prefs.getFloat("b_line", 10000.0f)
            Piket = (xM+xN)/2
        }

        /**
         * Gets the time points for NpointPMax and sums over the first npointP of them. TmeasP
         * collects the logs used by chargeability; ntA, starting at 20, collects the tstrob
         * values. With cable sync (v_sync 0) the interval counts are set from timp: if the tstrob
         * sum is 180, ntA is 200 and nintrP = timp*50 - 10.
         */
        fun initTimePoints() {
            val (tu, tstrob) = calcTimePoints(NpointPMax)

            this.tu = tu
            this.tstrob = tstrob

            TmeasP = 0.0
            var ntA = 20.0
            for (i in 0 until npointP) {
                ntA += tstrob.get(i)
                TmeasP += ln(tstrob.get(i))
            }

            if(ElgeoUtils.v_sync == 0) {
                ElgeoUtils.nintrI = ElgeoUtils.timp * 50 - 8
                ElgeoUtils.nintrP = ElgeoUtils.timp * 50 - (ntA / 20.0).toInt()
            }
        }

        /**
         * Log-weighted pause level as a percent of the pulse: 100 * sum(ln tstrob[i] * pausDat[i])
         * / (sum(ln tstrob[i]) * Uimp). If every pause sample is 0.01 * Uimp, the result is
         * exactly 1 %.
         */
        private fun chargeability(): Double {
            var ALfa = 0.0
            for (i in 0 until npointP) {
                ALfa += ln(tstrob!!.get(i)) * pausDat!![i]
            }
            return 100 * ALfa / (TmeasP * Uimp)
        }

        //расчет омического сопротивления
        fun updateResistance() {
            val t12 = 1 / sqrt(((xA - xM) * (xA - xM)) + ((yA - yM) * (yA.toDouble() - yM)))
            val t13 = 1 / sqrt(((xA - xN) * (xA - xN)) + ((yA - yN) * (yA.toDouble() - yN)))
            val t14 = 1 / sqrt(((xB - xM) * (xB - xM)) + ((yB - yM) * (yB.toDouble() - yM)))
            val t34 = 1 / sqrt(((xB - xN) * (xB - xN)) + ((yB - yN) * (yB.toDouble() - yN)))
            val Kge = 1.0
            val tSum = t12 - t13 - t14 + t34
            val Ro = if (abs(tSum) >= 0.0000000001) 6.28318530718 * Kge / tSum else 0.0
            Ra = 0.0
            if (abs(current) >= 0.0000000001) {
                Ra = 1000 * abs(Ro * (Uimp * 1) / current)
            }
        }

        /**
         * Converts raw counts to volts: the scale is knormIP[range] / (kInd * 32768), where kInd
         * is 100/10^range. Uimp uses the current range; the pause samples and SP use the other
         * range. For range 2, kInd is 1 and the divisor is 32768.
         */
        private fun normDataIP() {
            val kInd_u: Double = 100 / exp(ElgeoUtils.v_rangeP * ln(10.0))
            val kInd_i: Double = 100 / exp(ElgeoUtils.v_rangeI * ln(10.0))
            val buk1 = ElgeoUtils.knormIP[ElgeoUtils.v_rangeP] / (kInd_u * 32768.0)
            Uimp *= ElgeoUtils.knormIP[ElgeoUtils.v_rangeI] / (kInd_i * 32768.0)
            SP += BufSP * buk1
            for (i in 0 until npointP) {
                pausDat!![i] *= buk1
            }
        }

        /**
         * Writes the low 16 bits of v as a little-endian short; larger values are truncated by
         * toShort.
         */
        private fun writeShort(s: OutputStream, v: Int) {
            val b: ByteBuffer = ByteBuffer.allocate(2)
            b.order(ByteOrder.LITTLE_ENDIAN)
            b.putShort(0, v.toShort())
            s.write(b.array())
        }

        /**
         * Writes v as four little-endian IEEE 754 bytes.
         */
        private fun writeFloat(s: OutputStream, v: Float) {
            val b: ByteBuffer = ByteBuffer.allocate(4)
            b.order(ByteOrder.LITTLE_ENDIAN)
            b.putFloat(0, v)
            s.write(b.array())
        }

        /**
         * Writes a fixed-order little-endian record: 10 shorts, 19 floats, npointP pause floats
         * and 5 date shorts, for 106 + 4*npointP bytes in all (186 for 20 points). The stream is
         * closed in finally, even when a write fails.
         */
        private fun saveFile(path: String) {
            Log.d("MEAS_PDS", "Saving to $path");
            val f = File(path)
            val fos = FileOutputStream(f, false)
            try {
                val aBpS: Float = sqrt(((xA - xB) * (xA - xB) + (yA - yB) * (yA - yB)).toDouble()).toFloat()
                val mNpS: Float = sqrt(((xM - xN) * (xM - xN) + (yM - yN) * (yM - yN)).toDouble()).toFloat()

                writeShort(fos, 1) // stationSpread
                writeShort(fos, Nimp)
                writeShort(fos, ElgeoUtils.v_sync)
                writeShort(fos, 1) // kPsp
                writeShort(fos, 3) // InstType
                writeShort(fos, ElgeoUtils.timp)
                writeShort(fos, ElgeoUtils.npointP)
                writeShort(fos, ElgeoUtils.v_rangeI)
                writeShort(fos, ElgeoUtils.v_rangeP)
                writeShort(fos, 0) // measReg

                writeFloat(fos, yM)
                writeFloat(fos, ((xM + xN) * 0.5).toFloat())

                writeFloat(fos, aBpS)
                writeFloat(fos, mNpS)

                writeFloat(fos, current.toFloat())
                writeFloat(fos, Ra.toFloat())
                writeFloat(fos, Chr.toFloat())

                writeFloat(fos, xA)
                writeFloat(fos, yA)
                writeFloat(fos, xB)
                writeFloat(fos, yB)
                writeFloat(fos, xM)
                writeFloat(fos, yM)
                writeFloat(fos, xN)
                writeFloat(fos, yN)
                writeFloat(fos, 1.0f) // unit

                writeFloat(fos, SP.toFloat())
                writeFloat(fos, Error.toFloat())
                writeFloat(fos, Uimp.toFloat())

                for(i in 0 until npointP) {
                    writeFloat(fos, pausDat!![i].toFloat())
                }

                val cal: Calendar = Calendar.getInstance()

                // Date.year counts from 1900 and Date.month from 0, hence the +1900 and +1.
                writeShort(fos, cal.time.year + 1900) //год
                writeShort(fos, cal.time.month + 1) //месяц
                writeShort(fos, cal.get(Calendar.DATE)) //день
                writeShort(fos, cal.time.hours) //час
                writeShort(fos, cal.time.minutes) //минуты
            } finally {
                fos.close()
            }
        }

        /**
         * Human-readable copy of the same record: SP and Uimp are written in mV (×1000) and pause
         * samples in µV (×1 000 000). The date line is taken from cal.
         */
        fun saveTxtFile(txtPath: String, cal: Calendar = Calendar.getInstance()) {
            Log.d("MEAS_PDS", "Saving to $txtPath")
            val ftxt = File(txtPath)
            var i: Int
            var k: Int
            var aBpS: Float = sqrt(((xA - xB) * (xA - xB) + (yA - yB) * (yA - yB)).toDouble()).toFloat()
            var mNpS: Float = sqrt(((xM - xN) * (xM - xN) + (yM - yN) * (yM - yN)).toDouble()).toFloat()
            val fwriter = FileWriter(ftxt, false)
            val fout = BufferedWriter(fwriter)
            try {
                var s: String? = ""
                fout.write(sContext!!.resources.getString(R.string.txt_v_method) + "\n") //Метод - ВП
                fout.write(sContext!!.resources.getString(R.string.txt_Nac) + Nimp + "\n")

                // Sync types other than 0, 2 and 3 are logged and written with an empty label.
                s = when(ElgeoUtils.v_sync) {
                    0 -> sContext!!.resources.getString(R.string.txt_syncTypeCable)
                    2 -> sContext!!.resources.getString(R.string.txt_syncTypeGPS)
                    3 -> sContext!!.resources.getString(R.string.txt_syncTypeAuto)
                    else -> {
                        Log.d("MEAS_IP", "Wrong meaning of sync type");
                        ""
                    }
                }
                fout.write(sContext!!.resources.getString(R.string.txt_v_sync) + s + "\n")

                fout.write(sContext!!.resources.getString(R.string.txt_v_filtr) + "ON\n")
                s = sContext!!.resources.getString(R.string.txt_v_configIP)
                s += sContext!!.resources.getString(R.string.txt_currVConfigIP)
                fout.write(s + "\n")

                s = sContext!!.resources.getString(R.string.txt_Timp)
                fout.write(s + ElgeoUtils.timp + " " + sContext!!.resources.getString(R.string.seconds) + "\n")

                s = sContext!!.resources.getString(R.string.txt_NpointP)
                fout.write(s + ElgeoUtils.npointP + "\n")

                var range_str = ""
                // Turns the range index into the full-scale text: 0 is 10 mV, 1 is 100 mV, 2 is 1
                // V and 3 is 10 V.
                when(ElgeoUtils.v_rangeI) {
                    0 -> range_str = "10 " + sContext!!.resources.getString(R.string.milliVolt)
                    1 -> range_str = "100 " + sContext!!.resources.getString(R.string.milliVolt)
                    2 -> range_str = "1 " + sContext!!.resources.getString(R.string.volt)
                    3 -> range_str = "10 " + sContext!!.resources.getString(R.string.volt)
                    else -> Log.d("MEAS_IP", "Wrong meaning of v_rangeI")
                }
                s = sContext!!.resources.getString(R.string.txt_v_rangeI) + range_str + "\n"
                fout.write(s)
                when(ElgeoUtils.v_rangeP) {
                    0 -> range_str = "10 " + sContext!!.resources.getString(R.string.milliVolt)
                    1 -> range_str = "100 " + sContext!!.resources.getString(R.string.milliVolt)
                    2 -> range_str = "1 " + sContext!!.resources.getString(R.string.volt)
                    3 -> range_str = "10 " + sContext!!.resources.getString(R.string.volt)
                    else -> Log.d("MEAS_IP", "Wrong meaning of v_rangeP")
                }
                s = sContext!!.resources.getString(R.string.txt_v_rangeP) + range_str + "\n"
                fout.write(s)
                s = sContext!!.resources.getString(R.string.txt_Profil)
                fout.write(s + yM + " " + sContext!!.resources.getString(R.string.meters) + "\n") //Профиль
                s = sContext!!.resources.getString(R.string.txt_Piket)
                fout.write(s + ((xM + xN) * 0.5).toFloat() + " " + sContext!!.resources.getString(R.string.meters) + "\n")
                s = sContext!!.resources.getString(R.string.txt_sizeAB)
                fout.write(s + aBpS + " " + sContext!!.resources.getString(R.string.meters) + "\n")
                s = sContext!!.resources.getString(R.string.txt_sizeMN)
                fout.write(s + mNpS + " " + sContext!!.resources.getString(R.string.meters) + "\n")

                s = sContext!!.resources.getString(R.string.txt_Current)
                fout.write(s + current.toFloat() + " " + sContext!!.resources.getString(R.string.milliAmpere) + "\n")

                s = sContext!!.resources.getString(R.string.txt_Ra)
                fout.write(s + Ra.toFloat() + " " + sContext!!.resources.getString(R.string.ohm_mult_m) + "\n")

                s = sContext!!.resources.getString(R.string.txt_Chr)
                fout.write(s + Chr.toFloat() + " %\n")

                s = sContext!!.resources.getString(R.string.txt_xA)
                fout.write(s + xA + " " + sContext!!.resources.getString(R.string.meters) + "\n")
                s = sContext!!.resources.getString(R.string.txt_yA)
                fout.write(s + yA + " " + sContext!!.resources.getString(R.string.meters) + "\n")
                s = sContext!!.resources.getString(R.string.txt_xB)
                fout.write(s + xB + " " + sContext!!.resources.getString(R.string.meters) + "\n")
                s = sContext!!.resources.getString(R.string.txt_yB)
                fout.write(s + yB + " " + sContext!!.resources.getString(R.string.meters) + "\n")
                s = sContext!!.resources.getString(R.string.txt_xM)
                fout.write(s + xM + " " + sContext!!.resources.getString(R.string.meters) + "\n")
                s = sContext!!.resources.getString(R.string.txt_yM)
                fout.write(s + yM + " " + sContext!!.resources.getString(R.string.meters) + "\n")
                s = sContext!!.resources.getString(R.string.txt_xN)
                fout.write(s + xN + " " + sContext!!.resources.getString(R.string.meters) + "\n")
                s = sContext!!.resources.getString(R.string.txt_yN)
                fout.write(s + yN + " " + sContext!!.resources.getString(R.string.meters) + "\n")

                s = sContext!!.resources.getString(R.string.txt_unit)
                fout.write(s + "1.0" + " " + sContext!!.resources.getString(R.string.meters) + "\n")

                s = sContext!!.resources.getString(R.string.txt_SP)
                fout.write(s + SP.toFloat() * 1000 + " " + sContext!!.resources.getString(R.string.milliVolt) + "\n") //СП

                s = sContext!!.resources.getString(R.string.txt_Error)
                fout.write(s + Error.toFloat() + " %\n")

                s = sContext!!.resources.getString(R.string.txt_Uimp)
                fout.write(s + 1000 * Uimp.toFloat() + " " + sContext!!.resources.getString(R.string.milliVolt) + "\n") //Uизм.


                // One line per pause sample, numbered from 0, each placed between the two label
                // parts.
                k = 0
                while(k < npointP) {
                    s = sContext!!.resources.getString(R.string.txt_pauseDatI1)
                    s += k
                    s += sContext!!.resources.getString(R.string.txt_pauseDatI2)
                    fout.write(s + (pausDat!![k].toFloat() * 1000000) + " " + sContext!!.resources.getString(R.string.microVolt) + "\n")
                    k++
                }
                // Year and month are made calendar values as in saveFile; the month number 1 to 12
                // picks its label string.
                i = cal.time.year + 1900 //год
                k = cal.time.month + 1 //месяц
                val j: Int = cal.get(Calendar.DATE) //день
                var month_str = ""
                when(k) {
                        1 -> month_str = sContext!!.resources.getString(R.string.month_1)
                        2 -> month_str = sContext!!.resources.getString(R.string.month_2)
                        3 -> month_str = sContext!!.resources.getString(R.string.month_3)
                        4 -> month_str = sContext!!.resources.getString(R.string.month_4)
                        5 -> month_str = sContext!!.resources.getString(R.string.month_5)
                        6 -> month_str = sContext!!.resources.getString(R.string.month_6)
                        7 -> month_str = sContext!!.resources.getString(R.string.month_7)
                        8 -> month_str = sContext!!.resources.getString(R.string.month_8)
                        9 -> month_str = sContext!!.resources.getString(R.string.month_9)
                        10 -> month_str = sContext!!.resources.getString(R.string.month_10)
                        11 -> month_str = sContext!!.resources.getString(R.string.month_11)
                        12 -> month_str = sContext!!.resources.getString(R.string.month_12)
                }
                fout.write(sContext!!.resources.getString(R.string.txt_date) +
                                  " " + j + " " + month_str + " " + i + ",\t" + cal.time.hours + ":" + cal.time.minutes + "\n")
            } finally {
                // Closing the BufferedWriter flushes the buffered text and closes the underlying
                // FileWriter.
                fout.close()
            }
        }
    }
}
