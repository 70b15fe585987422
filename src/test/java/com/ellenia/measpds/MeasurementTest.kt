/*
 * Runs the measurement screens end to end under Robolectric against a PdsInstrument that answers
 * on the shadowed Bluetooth socket, then checks dialogs, live readings, saved files and the plot.
 * Before every test, setUp pairs a fresh instrument, resets the shared compensation word and
 * commits the preferences the screens read: store path, file base, current indices, m1 and
 * electrode count. Tests steer what the app sees by changing the instrument's ground model
 * (contactResistance, selfPotential, voltageLimit, pulsesArrive), often between steps of one test.
 * The link and the measurement run on their own threads, so every check polls the main looper
 * through waitUntil instead of asserting at once.
 */
package com.ellenia.measpds

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import instrument.PdsInstrument
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Jobs that run through the instrument: generator checks, a new measurement, the single screen,
 * the measurement itself and the string test. The stand-in gives 500 mA on ground 1 by default,
 * 0.05 V pulses and 4 % chargeability.
 */
@RunWith(RobolectricTestRunner::class)
class MeasurementTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Kept so a test can change the ground model while screens are running; setUp replaces it
     * before every test.
     */
    private lateinit var instrument: PdsInstrument

    @Before
    fun setUp() {
        // Must come before any screen connects, because it bonds the device and starts the
        // instrument's serving thread on the socket the app will open.
        instrument = pairInstrument()
        // The compensation of an earlier test would still be sent
        ElgeoUtils.UComp = ElgeoUtils.NullDAC
        // commit writes synchronously, so the values are in place before the first activity reads
        // them; m1 of 10 puts M 10 away from A, as the plotted-measurement test assumes.
        preferences().edit()
            .putString("store_path", folder.root.path).putString("store_filename_base", "pds")
            .putString("ground_current_indices", "6 6").putFloat("m1", 10f)
            .putString("n_electrodes", "3").commit()
    }

    @After
    fun tearDown() = closeAll()

    /** Home, new measurement, start. */
    private fun start(type: String): MeasurementActivity {
        // Committed before the home screen opens, so the measurement screen sees the type when it
        // starts.
        preferences().edit().putString("measurement_type", type).commit()
        val main = connectedHome()
        main.findViewById<Button>(R.id.button_new).performClick()
        val measurement = startedBy(main, MeasurementActivity::class.java)
        measurement.findViewById<Button>(R.id.button_start).performClick()
        return measurement
    }

    private fun singleScreen(): SingleMeasurementActivity {
        val measurement = start("single")
        // The single screen is started from another thread's work, so the test waits until an
        // intent is queued; startedBy then fails if it is not SingleMeasurementActivity.
        waitUntil { shadowOf(measurement).peekNextStartedActivity() != null }
        return startedBy(measurement, SingleMeasurementActivity::class.java)
    }

    private fun dialogSays(text: String): AlertDialog {
        // The safe call covers the time before any dialog exists; the dialog is returned so the
        // caller can press its buttons.
        waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.message?.toString() == text }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Takes the text up to the first space as the number, so a blank view throws; callers check
     * isNotEmpty where the view may still be empty.
     */
    private fun millivolts(view: TextView) = view.text.toString().substringBefore(" ").toDouble()

    // Job 7
    @Test
    fun generatorChecksAnswerWithTheModelsCurrents() {
        // At the model's 250 V limit, 1000 Ω lets ground 2 take 250 × 1000 / 1000 = 250 mA, while
        // ground 1 at 100 Ω could take 2500 mA.
        instrument.contactResistance[2] = 1000.0
        // Two grounds give the generator screen rows for grounds 1 and 2, found below as children
        // 3 and 4 of settings_generator_top.
        preferences().edit().putString("ngrounds", "2").commit()
        val main = connectedHome()
        shadowOf(main).clickMenuItem(R.id.action_generator_settings)
        val settings = startedBy(main, GeneratorSettingsActivity::class.java)
        val top = settings.findViewById<LinearLayout>(R.id.settings_generator_top)
        (top.getChildAt(3) as LinearLayout).getChildAt(2).performClick()
        // GenStatus 0x00 because ground 1 takes the full 500 mA; the model raises 0x01 only when
        // it holds less than wanted.
        dialogSays("GenStatus = 0x00. Реальный ток - 500 мА")

        settings.findViewById<Button>(R.id.leakage_current).performClick()
        waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == settings.getString(R.string.leakage_current_fmt, 2) }

        // 2000 mA on ground 1 and 250 mA on ground 2 give the steps just below them
        settings.findViewById<Button>(R.id.choose_automatic_current).performClick()
        // In automatic mode the model asks for its last step, 2000 mA: ground 1 keeps it, ground 2
        // drops to 250, and the screen shows the steps just below.
        val ground2 = (top.getChildAt(4) as LinearLayout).getChildAt(1) as EditText
        // The fields are filled after the instrument answers, so the test waits on ground 2 before
        // reading ground 1.
        waitUntil { ground2.text.toString() == "200 мА" }
        assertEquals("1 А", ((top.getChildAt(3) as LinearLayout).getChildAt(1) as EditText).text.toString())
    }

    // Job 9: ground 1 takes only 250 of the 500 mA chosen
    @Test
    fun limitedCurrentAsksBeforeMeasuring() {
        // Ground 1 at 1000 Ω is limited to 250 mA against the 500 mA chosen.
        instrument.contactResistance[1] = 1000.0
        val measurement = start("single")
        val dialog = dialogSays(measurement.getString(R.string.current_mismatch, 1, 500, 250))
        // Accepting the lower current goes on with it, so the shared current becomes 250 and the
        // single screen starts.
        press(dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals(250, ActualMeasurementActivity.current)
        startedBy(measurement, SingleMeasurementActivity::class.java)
    }

    // Job 9: neither warning sends anything to the instrument
    @Test
    fun electrodesAtAOrZeroCurrentWarnInstead() {
        preferences().edit().putFloat("m1", 0f).commit()
        val measurement = start("single")
        dialogSays(measurement.getString(R.string.too_close))
        // The same screen is pressed again with new values, so the checks read the preferences on
        // each press.
        preferences().edit().putFloat("m1", 10f).putString("ground_current_indices", "0").commit()
        measurement.findViewById<Button>(R.id.button_start).performClick()
        dialogSays(measurement.getString(R.string.zero_current_chosen, 1))
        assertNull(shadowOf(measurement).peekNextStartedActivity())
    }

    // Job 10
    @Test
    fun liveVoltageFollowsSelfPotentialUntilCompensated() {
        val single = singleScreen()
        val voltage = single.findViewById<TextView>(R.id.voltage)
        // Default selfPotential 0.005 V reads about 5.0; the empty check keeps millivolts from
        // parsing a blank view.
        waitUntil { voltage.text.isNotEmpty() && abs(millivolts(voltage) - 5.0) < 0.4 }
        instrument.selfPotential = 0.008
        waitUntil { abs(millivolts(voltage) - 8.0) < 0.4 }
        single.findViewById<Button>(R.id.button_comp).performClick()
        // Reading the compensation latches a DAC that nulls the present input, so the reading
        // falls to about 0.
        waitUntil { abs(millivolts(voltage)) < 0.4 }

        // The coarser range reaches the instrument too: what is left over reads the same
        single.findViewById<RadioButton>(R.id.radio_pulse).performClick()
        single.findViewById<Button>(R.id.button_coarser).performClick()
        assertEquals(single.getString(R.string.range_pulse) + " 100 мВ",
            single.findViewById<TextView>(R.id.text_range).text.toString())
        // Compensated at 0.008 V, the DAC is round(2046 + 0.008 / 0.0001) = 2126, so 0.0102 − 80 ×
        // 0.0001 leaves 0.0022 V, read as 2.2.
        instrument.selfPotential = 0.0102
        waitUntil { abs(millivolts(voltage) - 2.2) < 0.1 }

        // In the pause a finer press moves two ranges, and the screen shows where it lands
        single.findViewById<RadioButton>(R.id.radio_pause).performClick()
        repeat(3) { single.findViewById<Button>(R.id.button_coarser).performClick() }
        single.findViewById<Button>(R.id.button_finer).performClick()
        assertEquals(single.getString(R.string.range_pause) + " 100 мВ",
            single.findViewById<TextView>(R.id.text_range).text.toString())
    }

    // Job 11
    @Test
    fun singleMeasurementIsSavedAndPlotted() {
        val single = singleScreen()
        single.findViewById<Button>(R.id.button_go).performClick()
        val actual = startedBy(single, ActualMeasurementActivity::class.java)
        waitUntil { shadowOf(actual).peekNextStartedActivity() != null }
        val plot = startedBy(actual, PlotActivity::class.java)

        val today = SimpleDateFormat("dd.MM.yyyy").format(Date())
        // The date is formatted here at test time to match the title.
        assertTrue(plot.title.toString(), plot.title.startsWith("pds0.bip ($today "))
        val details = plot.findViewById<TextView>(R.id.plot_details_text).text.toString()
        assertTrue(details, details.contains("ηк: 4.00 %"))
        // A at 0, M at 10, N at 20, B at (10000, 10000); 0.05 V at 500 mA
        val k = 2 * PI / (1 / 10.0 - 1 / 20.0 - 1 / hypot(9990.0, 10000.0) + 1 / hypot(9980.0, 10000.0))
        assertTrue(details, details.contains("ρк: %.2f Ом·м".format(k * 0.05 / 0.5)))
        assertTrue(File(folder.root, "pds0.txt").exists())
        // A fresh home screen shows the state after saving: the last plot can be opened and the
        // number moved on to 1.
        val home = open(MainActivity::class.java)
        assertTrue(home.findViewById<Button>(R.id.button_plotlast).isEnabled)
        assertEquals("pds1.bip", home.findViewById<TextView>(R.id.text_filename).text.toString())
    }

    // Job 11: a generator that does not start ends the measurement with nothing measured
    @Test
    fun failedGeneratorStartEndsTheMeasurement() {
        val single = singleScreen()
        // Set after the single screen is up, so the earlier current checks still succeed; from
        // here every generator routine answers E_ERROR3.
        instrument.voltageLimit = 0.0
        single.findViewById<Button>(R.id.button_go).performClick()
        val actual = startedBy(single, ActualMeasurementActivity::class.java)
        // Taken at once, so the test can join the thread after the error dialog is closed.
        val thread = ActualMeasurementActivity.measurementThread!!
        waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == actual.getString(R.string.error_in_gen_start) }
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE)
        thread.join(5000)
        assertFalse(thread.isAlive)
        // The link lives on
        assertTrue(ElgeoConnector.connHandlerGlobal!!.looper.thread.isAlive)
    }

    // Job 11: terminate also ends a measurement whose period analysis never answers
    @Test
    fun terminateEndsTheWaitForThePeriod() {
        val single = singleScreen()
        // The period routine now loops until pulsesArrive is true again or the instrument stops.
        instrument.pulsesArrive = false
        single.findViewById<Button>(R.id.button_go).performClick()
        val actual = startedBy(single, ActualMeasurementActivity::class.java)
        val thread = ActualMeasurementActivity.measurementThread!!
        val title = actual.findViewById<TextView>(R.id.measdlg_title)
        waitUntil { title.text == actual.getString(R.string.measdlg_title_analysis) }
        actual.findViewById<Button>(R.id.measdlg_terminate).performClick()
        thread.join(5000)
        // Releases the instrument's serving thread from its waiting loop once the measurement has
        // ended.
        instrument.pulsesArrive = true
        assertFalse(thread.isAlive)
    }

    // Job 11: one file per pair of the sequence, numbered in turn
    @Test
    fun stringMeasurementWalksThePairs() {
        // Spaces and the trailing semicolon are part of the input; the sequence still gives two
        // pairs, saved as pds0 and pds1.
        preferences().edit().putString("string_sequence", "1 2; 2 3;").commit()
        val measurement = start("string")
        waitUntil { shadowOf(measurement).peekNextStartedActivity() != null }
        val actual = startedBy(measurement, ActualMeasurementActivity::class.java)
        // The activity finishes itself when the last pair is done, so both files exist after this.
        waitUntil { actual.isFinishing }
        val second = PlotActivity.readFile(File(folder.root, "pds1.bip"))
        assertEquals(20.0, second.xM, 0.0)
        assertEquals(30.0, second.xN, 0.0)
        // Chargeability read back from the file matches the model's 4 %.
        assertEquals(4.0, second.chr, 0.01)
    }

    // Job 11: each ground gets its own current check; ground 2 takes only 250 mA
    @Test
    fun fullMeasurementWalksTheGrounds() {
        instrument.contactResistance[2] = 1000.0
        preferences().edit().putString("ngrounds", "2").putString("string_sequence", "1 2").commit()
        val measurement = start("full")
        waitUntil { shadowOf(measurement).peekNextStartedActivity() != null }
        val actual = startedBy(measurement, ActualMeasurementActivity::class.java)
        // Only ground 2 exceeds its limit, so this is the single mismatch dialog; ground 1 runs at
        // 500 mA without one.
        press(dialogSays(actual.getString(R.string.current_mismatch, 2, 500, 250)), AlertDialog.BUTTON_POSITIVE)
        waitUntil { actual.isFinishing }
        val first = PlotActivity.readFile(File(folder.root, "pds0.bip"))
        val second = PlotActivity.readFile(File(folder.root, "pds1.bip"))
        assertEquals(500.0, first.current, 0.0)
        assertEquals(0.0, first.xA, 0.0)
        assertEquals(250.0, second.current, 0.0)
        assertEquals(100.0, second.xA, 0.0)
    }

    // Job 12
    @Test
    fun stringTestFillsARowPerAdjacentPair() {
        preferences().edit().putString("n_electrodes", "4").commit()
        val main = connectedHome()
        main.findViewById<Button>(R.id.button_string_test).performClick()
        val test = startedBy(main, StringTestActivity::class.java)
        test.findViewById<Button>(R.id.start_string_test).performClick()
        val table = test.findViewById<TableLayout>(R.id.table_string_test)
        // Four electrodes give three adjacent pairs; the fourth child is one row more, and child 3
        // is the last pair.
        waitUntil { table.childCount == 4 }
        val row = (table.getChildAt(3) as TableRow)
        val cells = (0 until 4).map { (row.getChildAt(it) as TextView).text.toString().trim() }
        assertEquals("3--4", cells[0])
        // 50 and 5 match the model's 0.05 V pulse and 0.005 V self-potential, and 2.00 its 2000 Ω
        // pair resistance, sent as 200 hundredths of a kΩ.
        assertEquals(50.0, cells[1].toDouble(), 0.05)
        assertEquals(5.0, cells[2].toDouble(), 0.05)
        assertEquals("2.00", cells[3])
    }
}
