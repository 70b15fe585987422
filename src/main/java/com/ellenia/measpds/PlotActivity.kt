/*
 * Shows one ".bip" measurement file at a time as a plot, with a details page, and lets the user
 * step through, delete or rescale the files in that file's folder. onCreate gets a file path from
 * the Intent and calls readDirectory, which builds the sorted file list and the current index.
 * Every navigation or delete then calls plot, which parses the current file with readFile into a
 * PlotData. plot then feeds the PlotView and refreshes the details text. The fields files,
 * cur_idx, plotData and xs must be set, in that order, before any button handler runs, because the
 * handlers dereference them with !!.
 */
package com.ellenia.measpds

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.regex.Pattern
import kotlin.math.abs

class PlotActivity : AppCompatActivity() {

    /**
     * Sibling ".bip" files of the opened file, ordered by readDirectory; replaced wholesale each
     * time readDirectory runs.
     */
    private var files: Array<File>? = null
    /**
     * Index into files of the file on screen; plot and every button handler assume it is non-null
     * and in range.
     */
    private var cur_idx: Int? = null
    private var plotData: PlotData? = null
    private var logScaleX = false
    private var switcher_view: ViewSwitcher? = null
    /**
     * X coordinates for the current plot, reused when the u/Pol toggle swaps the Y series without
     * rereading the file.
     */
    private var xs: DoubleArray? = null
    /**
     * Holds 0 or 1: 0 plots points_u, any other value plots points_Pol; starting at 1 means files
     * open in the Pol view.
     */
    private var u_or_pol = 1

    /**
     * Holds the fields parsed from one ".bip" file by readFile; header values keep the file's
     * order, and the two point arrays have nPoints entries each.
     */
    class PlotData {
        var nacc = 0
        var vSync = 0
        var vConfig = 0
        var timp = 0
        var nPoints = 0
        var vRangeI = 0
        var vRangeP = 0
        var sizeAB = 0.0
        var sizeMN = 0.0
        var current = 0.0
        var ra = 0.0
        var chr = 0.0
        var xA = 0.0
        var yA = 0.0
        var xB = 0.0
        var yB = 0.0
        var xM = 0.0
        var yM = 0.0
        var xN = 0.0
        var yN = 0.0
        var sp = 0.0
        var error = 0.0
        var uimp = 0.0
        var year = 0
        var month = 0
        var day = 0
        var hour = 0
        var minute = 0
        var points_u = DoubleArray(0)
        var points_Pol = DoubleArray(0)
    }

    /**
     * Lists non-directory ".bip" files in the parent folder of firstfile and sorts them. It then
     * sets cur_idx to the entry whose name equals firstfile's name, so navigation starts at the
     * file that was opened.
     */
    private fun readDirectory(firstfile: File) {
        files = File(firstfile.absolutePath).parentFile.listFiles { f, s ->
            val file = File(f, s)
            !file.isDirectory && file.extension == "bip"
        }

        // Splits a name into a prefix ending in a non-digit and a trailing number, so files that
        // share a prefix sort numerically rather than by text.
        val regexp = Pattern.compile("(.*\\D)(\\d+).bip") // name + number

        files!!.sortWith(Comparator<File> { file1, file2 ->
            val m1 = regexp.matcher(file1.name)
            val m2 = regexp.matcher(file2.name)
            if (m1.find() && m2.find()) {
                if (m1.group(1) == m2.group(1))
                    // Same prefix: compare the numbers, so "run2.bip" (2) sorts before "run12.bip"
                    // (12), although plain text order would put "run12" first.
                    Integer.parseInt(m1.group(2)) - Integer.parseInt(m2.group(2))
                else
                    m1.group(1).compareTo(m2.group(1))
            } else
                file1.name.compareTo(file2.name)
        })

        val curName = firstfile.name
        files!!.indices.forEach {
            if (curName == files!![it].name)
                cur_idx = it
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plot)

        val path = intent.getStringExtra("path_to_bip")
        readDirectory(File(path))
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(application)
        // The stored preference only sets the initial X scale; the lin_log button later flips it
        // for this screen without writing it back.
        if (sharedPref.getString("plot_scale", "linear") == "logarithmic") {
            logScaleX = true
        }
        switcher_view = findViewById(R.id.plot_switcher)

        findViewById<Button>(R.id.plot_next).setOnClickListener {
            if (cur_idx!! < files!!.size - 1) {
                cur_idx = cur_idx!! + 1
                plot()
            }
        }
        findViewById<Button>(R.id.plot_prev).setOnClickListener {
            if (cur_idx!! > 0) {
                cur_idx = cur_idx!! - 1
                plot()
            }
        }
        findViewById<Button>(R.id.u_pol).setOnClickListener {
            // Flips between 0 and 1, then reuses the already loaded plotData and xs instead of
            // reading the file again.
            u_or_pol = 1 - u_or_pol
            setXtitle()
            var points = plotData!!.points_u
            findViewById<PlotView>(R.id.plot).setMinExp(sharedPref.getInt("plot_min", 6))
            if (u_or_pol != 0) {
                points = plotData!!.points_Pol
                findViewById<PlotView>(R.id.plot).setMinExp(1)
            }
            findViewById<PlotView>(R.id.plot).setPoints(xs!!, points)
        }

        findViewById<Button>(R.id.remove).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.remove_file) +
                    " " + files!![cur_idx!!].name + "?")
            builder.setIcon(android.R.drawable.ic_dialog_alert)
            builder.setPositiveButton("OK") { _, _ ->
                Log.d("MEAS_IP", "Removing file ")
                try {
                    val f = files!![cur_idx!!]
                    f.delete()
                    // The deleted file is still in the old files array, so a neighbour is chosen
                    // from it. Rereading the directory from that neighbour drops the deleted entry
                    // and makes the neighbour current. With no neighbour on either side, the
                    // screen is left.
                    if (cur_idx!! > 0) {
                        readDirectory(files!![cur_idx!! - 1])
                        plot()
                    } else {
                        if (cur_idx!! < files!!.size -1) {
                            readDirectory(files!![cur_idx!! + 1])
                            plot()
                        }
                        else this.onBackPressed()
                    }
                } catch (e: Exception) {
                    Log.d("MEAS_IP", e.message ?: e.toString())
                }
            }
            builder.setNegativeButton(getString(R.string.cancel)) { _, _ -> }
            builder.show()
        }

        findViewById<Button>(R.id.lin_log).setOnClickListener {
            logScaleX = !logScaleX
            findViewById<PlotView>(R.id.plot).setLogScaleX(logScaleX)
        }

        findViewById<Button>(R.id.plot_details).setOnClickListener {
            // The switcher flips between the plot and the details page. The u/Pol button only
            // works while the plot is visible, and the details button's label names the page it
            // will switch to.
            switcher_view!!.showNext()
            if (switcher_view!!.currentView.id == R.id.plot_parent) {
                findViewById<Button>(R.id.u_pol).isEnabled = true
                findViewById<Button>(R.id.plot_details).text = resources.getString(R.string.plot_details)
            } else {
                findViewById<Button>(R.id.u_pol).isEnabled = false
                findViewById<Button>(R.id.plot_details).text = resources.getString(R.string.plot)
            }
        }

        plot()
    }

    companion object {
        /**
         * Reads four bytes as a little-endian 32-bit float and widens it to Double; readShort does
         * the same for a signed 16-bit value, so raw values above 32767 come back negative.
         */
        @Throws(IOException::class)
        fun readFloat(s: InputStream): Double {
            val bytes = ByteArray(4)
            s.read(bytes)
            val bb = ByteBuffer.wrap(bytes)
            bb.order(ByteOrder.LITTLE_ENDIAN)
            return bb.getFloat(0).toDouble()
        }

        @Throws(IOException::class)
        fun readShort(s: InputStream): Int {
            val bytes = ByteArray(2)
            s.read(bytes)
            val bb = ByteBuffer.wrap(bytes)
            bb.order(ByteOrder.LITTLE_ENDIAN)
            return bb.getShort(0).toInt()
        }

        /**
         * Parses the file strictly in order: ten shorts (20 bytes) and nineteen floats (76 bytes)
         * of header, then nPoints floats, then five date and time shorts. With nPoints = 10, the
         * points span bytes 96 to 135 and the trailer bytes 136 to 145. The stream is closed in
         * finally even when a read throws.
         */
        fun readFile(f: File): PlotData {
            val s = FileInputStream(f)
            try {
                val pd = PlotData()
                readShort(s) // skipped

                pd.nacc = readShort(s)
                pd.vSync = readShort(s)
                Log.d("MEAS_IP", "read vsync = ${pd.vSync}")
                readShort(s) // skipped
                pd.vConfig = readShort(s)
                Log.d("MEAS_IP", "read vconfig = ${pd.vConfig}")
                pd.timp = readShort(s)
                pd.nPoints = readShort(s)
                pd.vRangeI = readShort(s)
                pd.vRangeP = readShort(s)

                readShort(s) // skipped

                readFloat(s) // skipped
                readFloat(s) // skipped
                pd.sizeAB = readFloat(s)
                pd.sizeMN = readFloat(s)
                pd.current = readFloat(s)
                Log.d("MEAS_IP", "read current = ${pd.current}")

                pd.ra = readFloat(s)
                pd.chr = readFloat(s)
                pd.xA = readFloat(s)
                pd.yA = readFloat(s)
                pd.xB = readFloat(s)
                pd.yB = readFloat(s)
                pd.xM = readFloat(s)
                pd.yM = readFloat(s)
                pd.xN = readFloat(s)
                pd.yN = readFloat(s)
                readFloat(s) // skipped
                pd.sp = readFloat(s)
                pd.error = readFloat(s)
                pd.uimp = readFloat(s)
                Log.d("MEAS_IP", "read Uimp = ${pd.uimp}")

                // Both arrays are sized from the header's nPoints, so the point loop and the date
                // trailer depend on that value being right.
                pd.points_u = DoubleArray(pd.nPoints)
                pd.points_Pol = DoubleArray(pd.nPoints)
                for (i in 0 until pd.nPoints) {
                    pd.points_u[i] = readFloat(s)
                    // Each point as a percentage of uimp: a point of 0.005 with uimp 0.5 gives
                    // 1.0.
                    pd.points_Pol[i] = pd.points_u[i] * 100 / pd.uimp
                    Log.d("MEAS_IP", "read point ${pd.points_u[i]}")
                }
                pd.year = readShort(s)
                pd.month = readShort(s)
                pd.day = readShort(s)
                pd.hour = readShort(s)
                pd.minute = readShort(s)
                return pd
            } finally {
                s.close()
            }
        }
    }

    private fun setXtitle() {
        if (u_or_pol == 0)
            findViewById<PlotView>(R.id.plot).setXtitle(getString(R.string.plot_u_title))
        else
            findViewById<PlotView>(R.id.plot).setXtitle("Pol, %")
    }

    private fun setYtitle() {
        findViewById<PlotView>(R.id.plot).setYtitle(getString(R.string.plot_t_title))
    }

    /**
     * Maps a range code of 0 to 3 to its label from the range_ip resource array; any other code
     * yields an empty string instead of an index error.
     */
    private fun rangeIP(y: Int): String {
        return if (y in 0..3) {
            val l = resources.getStringArray(R.array.range_ip)
            l[y]
        } else ""
    }

    private fun updateDetails() {
        val sb = StringBuilder()
        // Distance along x from A to the midpoint of M and N: xA = 0, xM = 10, xN = 12 gives a
        // midpoint of 11 and AO = 11.
        val ao = abs(plotData!!.xA - 0.5 * (plotData!!.xM + plotData!!.xN))
        sb.append(String.format(getString(R.string.plot_fmt_pr), plotData!!.yM))
        sb.append(String.format(getString(R.string.plot_fmt_pk), 0.5 * (plotData!!.xM + plotData!!.xN)))
        sb.append(String.format("AO = %.1f, xA = %.1f, MN = %.1f\n", ao, plotData!!.xA, plotData!!.sizeMN))
        sb.append(String.format(getString(R.string.plot_fmt_range_pulse), rangeIP(plotData!!.vRangeI)))
        sb.append(String.format(getString(R.string.plot_fmt_range_pause), rangeIP(plotData!!.vRangeP)))
        sb.append(String.format(getString(R.string.plot_fmt_timp), plotData!!.timp))
        sb.append(String.format(getString(R.string.plot_fmt_accum), plotData!!.nacc))
        // uimp and, further down, sp are multiplied by 1000 before formatting.
        sb.append(String.format(getString(R.string.plot_fmt_uimp), plotData!!.uimp * 1000))
        sb.append(String.format(getString(R.string.plot_fmt_current), plotData!!.current))
        sb.append(String.format(getString(R.string.plot_fmt_resistance), plotData!!.ra))
        sb.append(String.format(getString(R.string.plot_fmt_chargeability), plotData!!.chr))
        sb.append(String.format(getString(R.string.plot_fmt_error), plotData!!.error))
        sb.append(String.format(getString(R.string.plot_fmt_sp), plotData!!.sp * 1000))
        findViewById<TextView>(R.id.plot_details_text).text = sb
    }

    private fun plot() {
        // Next and Prev are enabled only when a neighbour exists, mirroring the bounds checks in
        // their click handlers.
        findViewById<Button>(R.id.plot_next).isEnabled = cur_idx!! < files!!.size - 1
        findViewById<Button>(R.id.plot_prev).isEnabled = cur_idx!! > 0
        // The file is read from disk on every call, so plot always shows the current contents of
        // files[cur_idx].
        plotData = readFile(files!![cur_idx!!])

        val fname = files!![cur_idx!!].name
        // Each date and time field is zero-padded, for example day 5 shows as "05", and appended
        // to the file name in the title.
        val fmtd = String.format(" (%02d.%02d.%04d %02d:%02d)",
                plotData!!.day, plotData!!.month, plotData!!.year, plotData!!.hour,
                plotData!!.minute)
        title = fname + fmtd

        // Only the first element of the returned pair is used, computed from the number of points
        // read.
        xs = ElgeoUtils.calcTimePoints(plotData!!.points_u.size).first
        var points = plotData!!.points_u

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(application)
        // The "plot_min" preference (default 6) applies only to the u series; the Pol series
        // always uses 1, matching the toggle handler.
        findViewById<PlotView>(R.id.plot).setMinExp(sharedPref.getInt("plot_min", 6))
        if (u_or_pol != 0) {
            points = plotData!!.points_Pol
            findViewById<PlotView>(R.id.plot).setMinExp(1)
        }
        setXtitle()
        setYtitle()
        findViewById<PlotView>(R.id.plot).setPoints(xs!!, points)
        findViewById<PlotView>(R.id.plot).setLogScaleX(logScaleX)
        updateDetails()
    }

    /**
     * Returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP instead of calling super, so an
     * existing MainActivity in the task is brought forward and the activities above it are closed.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }
}
