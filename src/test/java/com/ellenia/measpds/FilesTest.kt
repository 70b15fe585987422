/*
 * Robolectric tests of the files kept in the store folder. Each test points store_path at a fresh
 * temporary folder and writes binary measurement or calibration files there, with bip or by hand.
 * It then drives the screens and checks chooser listings, plot titles and navigation, deletion,
 * drawing, the loaded calibration shifts and the text copy. bip lays a file out as 10
 * little-endian shorts, 19 floats, one float per pause sample and 5 date shorts.
 */
package com.ellenia.measpds

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Files in the store folder: plotting, the calibration file and the text copy. */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        // commit writes the path at once, before any activity reads it.
        preferences().edit().putString("store_path", folder.root.path).commit()
    }

    @After
    fun tearDown() = closeAll()

    /** A measurement file: 10 shorts, 19 floats, the pause samples, then the date. */
    private fun bip(name: String, chargeability: Float): File {
        // Each pause sample is chargeability percent of 0.05, the last header float: 4 gives
        // 0.002.
        val pause = FloatArray(3) { chargeability / 100 * 0.05f }
        // 10 shorts and 19 floats take 20 + 76 = 96 bytes; three pause floats add 12 and the date
        // 10.
        val b = ByteBuffer.allocate(96 + 4 * pause.size + 10).order(ByteOrder.LITTLE_ENDIAN)
        for (s in intArrayOf(1, 4, 0, 1, 3, 1, pause.size, 1, 0, 0)) b.putShort(s.toShort())
        for (f in floatArrayOf(0f, 15f, 14142.1f, 10f, 500f, 12.57f, chargeability, 0f, 0f,
                10000f, 10000f, 10f, 0f, 20f, 0f, 1f, 0f, 0.5f, 0.05f) + pause) b.putFloat(f)
        // Year, month, day, hour and minute: the title reads 05.03.2021 09:07.
        for (s in intArrayOf(2021, 3, 5, 9, 7)) b.putShort(s.toShort())
        val f = File(folder.root, name)
        f.writeBytes(b.array())
        return f
    }

    // Job 13
    @Test
    fun chosenFileIsPlottedWithItsNeighbours() {
        bip("p1.bip", 1f)
        bip("p2.bip", 2f)
        bip("p10.bip", 10f)
        File(folder.root, "p2.txt").createNewFile()
        val main = open(MainActivity::class.java)
        main.findViewById<Button>(R.id.button_plotfile).performClick()
        // The chooser hides p2.txt and sorts names as plain text, so p10 comes before p2.
        assertEquals(listOf("..", "p1.bip", "p10.bip", "p2.bip"), chooserEntries())
        choose("p2.bip")
        val plot = startedBy(main, PlotActivity::class.java)
        assertEquals("p2.bip (05.03.2021 09:07)", plot.title.toString())

        // Numbers sort as numbers
        plot.findViewById<Button>(R.id.plot_next).performClick()
        // Plot navigation runs p1, p2, p10, so next from p2 lands on p10, the last file, which
        // disables next.
        assertEquals("p10.bip", plot.title.toString().substringBefore(" "))
        assertFalse(plot.findViewById<Button>(R.id.plot_next).isEnabled)
        plot.findViewById<Button>(R.id.plot_prev).performClick()
        plot.findViewById<Button>(R.id.remove).performClick()
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE)
        // After the confirmed removal, the plot moves on to p1.bip.
        assertFalse(File(folder.root, "p2.bip").exists())
        assertEquals("p1.bip", plot.title.toString().substringBefore(" "))
    }

    // Job 13: a curve without polarisation is drawn along the zero line
    @Test
    fun flatCurveIsDrawn() {
        val f = bip("p0.bip", 0f)
        val plot = open(PlotActivity::class.java, Intent().putExtra("path_to_bip", f.path))
        val canvas = Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888))
        plot.findViewById<PlotView>(R.id.plot).draw(canvas)
        val drawn = shadowOf(canvas)
        // One circle per pause sample, and each has a real y even though every sample is zero.
        assertEquals(3, drawn.circlePaintHistoryCount)
        for (i in 0 until 3) assertFalse(drawn.getDrawnCircle(i).centerY.isNaN())
    }

    // Job 4: the calibration file is chosen in the settings and loaded back home
    @Test
    fun chosenCalibrationFileIsLoadedOnReturningHome() {
        // KnormIP and NullDAC as they are by default, other shifts
        val prm = ByteBuffer.allocate(42).order(ByteOrder.LITTLE_ENDIAN)
        // Eight floats and five shorts fill the 42 bytes, 32 + 10; the first four shorts become
        // kshiftIP.
        for (f in floatArrayOf(0f, 0f, 0f, 0f, 1.26f, 1.2596f, 1.259f, 1.254f)) prm.putFloat(f)
        for (s in intArrayOf(-300, -40, -12, -8, 2046)) prm.putShort(s.toShort())
        File(folder.root, "pds.prm").writeBytes(prm.array())
        // Ends before the first value, so none is overwritten
        File(folder.root, "short.prm").writeBytes(ByteArray(10))
        val main = open(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.action_measurement_settings)
        val screen = settingsOf(startedBy(main, MeasurementSettingsActivity::class.java))
        val file = screen.findPreference("prm_file_location")
        file.onPreferenceClickListener.onPreferenceClick(file)
        assertEquals(listOf("..", "pds.prm", "short.prm"), chooserEntries())
        choose("pds.prm")
        assertEquals(File(folder.root, "pds.prm").path, file.summary)
        // The chosen file is loaded only when the home screen opens again.
        open(MainActivity::class.java)
        assertArrayEquals(arrayOf(-300, -40, -12, -8), ElgeoUtils.kshiftIP)

        file.onPreferenceClickListener.onPreferenceClick(file)
        choose("short.prm")
        val home = open(MainActivity::class.java)
        // Choosing the short file gives the home screen an error toast instead.
        assertEquals(home.getString(R.string.error_loading_prm_file), ShadowToast.getTextOfLatestToast())
    }

    // Job 16
    @Test
    fun binaryFileGetsItsTextCopyBeside() {
        bip("p1.bip", 4f)
        val main = open(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.action_binToTxt)
        startedBy(main, BinToTxtSettingsActivity::class.java)
        choose("p1.bip")
        val lines = File(folder.root, "p1.txt").readLines()
        // The text copy lists the current in mA, chargeability in percent and Uimp in mV, with
        // 0.05 V shown as 50.0.
        assertEquals("Ток: 500.0 мА", lines[13])
        assertEquals("ηк: 4.0 %", lines[15])
        assertEquals("Uимп: 50.0 мВ", lines[27])
        assertEquals(32, lines.size)
        // The date line ends the 32 lines, with hour and minute not padded: 9:7.
        assertEquals("Дата: 5 марта 2021,\t9:7", lines[31])
    }
}
