/*
 * Converts a stored binary measurement into its text copy. A chooser opened at store_path picks a
 * .bip file, and convert reads it with PlotActivity.readFile. It then copies every value into the
 * static fields of ActualMeasurementActivity and ElgeoUtils and has
 * ActualMeasurementActivity.saveTxtFile write them out. Those fields are shared with a live
 * measurement, so a conversion overwrites whatever they held, and all of them must be set before
 * saveTxtFile runs.
 */
package com.ellenia.measpds

import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.util.Log
import android.view.Gravity
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.obsez.android.lib.filechooser.ChooserDialog

import java.io.File
import java.util.Calendar

/**
 * Writes the text copy of a chosen .bip file beside it, in the layout a measurement writes.
 */
class BinToTxtSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)
        // Only .bip files are listed; with no store_path set, the chooser starts at the external
        // storage root.
        ChooserDialog().with(this)
            .withStartFile(
                sharedPreferences.getString("store_path",
                    Environment.getExternalStorageDirectory().absolutePath))
            .withFilterRegex(false, false, ".*\\.(bip)").titleFollowsDir(true).displayPath(true)
            .customizePathView { pathView ->
                pathView.gravity = Gravity.RIGHT
            }.withChosenListener { path, pathFile ->
                Log.d("MEAS_PDS", "converting $path")
                convert(pathFile)
                // The activity shows nothing of its own, so it closes once convert returns,
                // whether the conversion worked or not.
                finish()
            }.build()
            .show()
    }

    private fun convert(bip: File) {
        // Swaps the last three characters, so /store/p1.bip becomes /store/p1.txt; the chooser's
        // filter means the name ends in bip.
        val txtPath = bip.path.substring(0, bip.path.length - 3) + "txt"
        try {
            // saveTxtFile writes the measurement's own values, so the file's values take their
            // place
            val pd = PlotActivity.readFile(bip)
            ActualMeasurementActivity.Nimp = pd.nacc
            ElgeoUtils.v_sync = pd.vSync
            ElgeoUtils.timp = pd.timp
            ElgeoUtils.npointP = pd.nPoints
            ElgeoUtils.v_rangeI = pd.vRangeI
            ElgeoUtils.v_rangeP = pd.vRangeP
            // toInt drops any fraction: 500.0 gives 500.
            ActualMeasurementActivity.current = pd.current.toInt()
            ActualMeasurementActivity.Ra = pd.ra
            ActualMeasurementActivity.Chr = pd.chr
            ActualMeasurementActivity.xA = pd.xA.toFloat()
            ActualMeasurementActivity.yA = pd.yA.toFloat()
            ActualMeasurementActivity.xB = pd.xB.toFloat()
            ActualMeasurementActivity.yB = pd.yB.toFloat()
            ActualMeasurementActivity.xM = pd.xM.toFloat()
            ActualMeasurementActivity.yM = pd.yM.toFloat()
            ActualMeasurementActivity.xN = pd.xN.toFloat()
            ActualMeasurementActivity.yN = pd.yN.toFloat()
            ActualMeasurementActivity.SP = pd.sp
            ActualMeasurementActivity.Error = pd.error
            ActualMeasurementActivity.Uimp = pd.uimp
            ActualMeasurementActivity.pausDat = pd.points_u
            ActualMeasurementActivity.sContext = this

            val cal = Calendar.getInstance()
            // Calendar months count from zero, so month 3 of the file becomes March; seconds keep
            // those of the moment getInstance was called.
            cal.set(pd.year, pd.month - 1, pd.day, pd.hour, pd.minute)
            ActualMeasurementActivity.saveTxtFile(txtPath, cal)
            Toast.makeText(applicationContext, getString(R.string.bin_to_txt_done, txtPath),
                Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Fields set before the failure keep their new values.
            Log.d("MEAS_PDS", "conversion failed: " + e.message)
            Toast.makeText(applicationContext, getString(R.string.bin_to_txt_failed, e.message),
                Toast.LENGTH_LONG).show()
        }
    }
}
