/*
 * Checks the home screen's summary of the preferences, the settings screens' checks and the menu's
 * info screens. Each test writes preferences directly, opens screens through the menu and feeds
 * values through enter, which calls the preference's change listener first, as its dialog would,
 * and keeps the value only if accepted. Results are read back both from the stored preferences and
 * from the summaries and enabled states the screens show. Editors that save on leaving are paused
 * through leave before the stored value is checked. No instrument is paired here; tearDown still
 * pauses opened screens and stops the link.
 */
package com.ellenia.measpds

import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The home screen, the settings screens and the screens of the menu. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A new folder per test, so the numbering tests see only the files they create.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Pauses what the test opened and stops the link, so nothing carries into the next test.
     */
    @After
    fun tearDown() = closeAll()

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    // Job 1
    @Test
    fun homeShowsTheSettings() {
        // A static that lives across tests; it is emptied so an earlier test's file cannot show up
        // here as the last file.
        ElgeoUtils.lastFileName = ""
        // Values go in with the types the app reads them as: float for line and tolerance, int for
        // naccummax, strings for the rest.
        preferences().edit().putString("store_path", folder.root.path).putString("store_filename_base", "L7_")
            .putFloat("line", 7.5f).putString("Timp", "4").putInt("naccummax", 8).putFloat("tolerance", 2.5f)
            .putString("initial_ground", "2").putString("sync_type", "front")
            .putString("measurement_type", "full").commit()
        val main = open(MainActivity::class.java)
        assertEquals("L7_0.bip", text(main, R.id.text_filename))
        assertEquals("7.5", text(main, R.id.text_line))
        assertEquals("4", text(main, R.id.text_timp))
        assertEquals("8", text(main, R.id.text_naccum))
        // Tolerance is shown with two decimals, so 2.5 reads "2.50".
        assertEquals("2.50", text(main, R.id.text_errormax))
        assertEquals("2", text(main, R.id.text_initial_ground))
        assertEquals("Фронт", text(main, R.id.text_synctype))
        assertEquals("Полное", text(main, R.id.text_measurement_type))
        // The store folder holds no PRM file, so opening home reports that.
        assertEquals(main.getString(R.string.no_prm_file), ShadowToast.getTextOfLatestToast())
        assertFalse(main.findViewById<Button>(R.id.button_plotlast).isEnabled)
    }

    // Job 4
    @Test
    fun measurementSettingsKeepElectrodesInBoundsAndApartAndLockFullMode() {
        preferences().edit().putString("n_electrodes", "4").commit()
        val main = open(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.action_measurement_settings)
        val screen = settingsOf(startedBy(main, MeasurementSettingsActivity::class.java))

        // Four electrodes make 5 out of bounds: the listener refuses it, enter returns false and
        // nothing is stored.
        assertFalse(enter(screen.findPreference("electrode_m_"), "5"))
        assertEquals(main.getString(R.string.electrode_out_of_bounds), ShadowToast.getTextOfLatestToast())
        // M takes the value of N, and N the old M
        assertTrue(enter(screen.findPreference("electrode_m_"), "2"))
        // Both the stored value and the summary change, so the screen updates its other preference
        // as well.
        assertEquals("1", preferences().getString("electrode_n_", ""))
        assertEquals("1", screen.findPreference("electrode_n_").summary)

        // Sync is set to front first, so the test shows that choosing full then overrides an
        // existing choice.
        enter(screen.findPreference("sync_type"), "front")
        enter(screen.findPreference("measurement_type"), "full")
        // Full mode forces cable sync and locks sync_type and komik_auto.
        assertEquals("cable", preferences().getString("sync_type", ""))
        assertFalse(screen.findPreference("sync_type").isEnabled)
        assertFalse((screen.findPreference("komik_auto") as CheckBoxPreference).isEnabled)
    }

    // Job 4 and the file names: a new base starts the numbering again
    @Test
    fun newFileBaseRestartsTheNumbering() {
        // With a0 and a1 present the next name is a2; a base with no files of its own starts again
        // at 0.
        File(folder.root, "a0.bip").createNewFile()
        File(folder.root, "a1.bip").createNewFile()
        preferences().edit().putString("store_path", folder.root.path).putString("store_filename_base", "a").commit()
        val main = open(MainActivity::class.java)
        assertEquals("a2.bip", text(main, R.id.text_filename))
        shadowOf(main).clickMenuItem(R.id.action_measurement_settings)
        val screen = settingsOf(startedBy(main, MeasurementSettingsActivity::class.java))
        enter(screen.findPreference("store_filename_base"), "b")
        // A fresh home screen reads the new base from the preferences.
        assertEquals("b0.bip", text(open(MainActivity::class.java), R.id.text_filename))
    }

    // Job 5
    @Test
    fun soundingSettingsPullElectrodesIntoRange() {
        preferences().edit().putString("n_electrodes", "6").putString("electrode_m_", "5")
            .putString("electrode_n_", "4").commit()
        val main = open(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.action_sounding_settings)
        val settings = startedBy(main, SoundingSettingsActivity::class.java)
        val screen = settingsOf(settings)
        // Fewer electrodes pull M and N inside the new count: M 5 and N 4 become 2 and 3.
        enter(screen.findPreference("n_electrodes"), "3")
        assertEquals("2", preferences().getString("electrode_m_", ""))
        assertEquals("3", preferences().getString("electrode_n_", ""))
        assertEquals("3", screen.findPreference("n_electrodes").summary)

        val sequence = screen.findPreference("btn_sequence_in_string")
        // No view is bound to the preference, so its listener is called directly; it must start
        // the sequence editor.
        sequence.onPreferenceClickListener.onPreferenceClick(sequence)
        startedBy(settings, StringSequenceActivity::class.java)
    }

    // Job 6
    @Test
    fun sequenceEditorAddsPairsAndSwapsOnAClash() {
        preferences().edit().putString("n_electrodes", "3").putString("string_sequence", "1 2").commit()
        val editor = open(StringSequenceActivity::class.java)
        // With three electrodes the pair appended after 1 2 is 2 3, making two measurements.
        editor.findViewById<Button>(R.id.add_to_end).performClick()
        assertEquals(editor.getString(R.string.n_measurements, 2),
            editor.findViewById<TextView>(R.id.text_sequence_length).text.toString())
        // The editor stores its sequence when paused; pairs are joined by ";" with no space.
        leave(editor)
        assertEquals("1 2;2 3", preferences().getString("string_sequence", ""))

        // M of the first pair picked as 2, the value N holds: the two swap
        val again = open(StringSequenceActivity::class.java)
        // Child 1 of string_sequence_top is the row of the first pair; child 1 of that row opens
        // M's choice list and child 3 is N's field.
        val row = again.findViewById<LinearLayout>(R.id.string_sequence_top).getChildAt(1) as LinearLayout
        row.getChildAt(1).performClick()
        // Entry 1 of the list is the value 2, which N already holds.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("1", (row.getChildAt(3) as EditText).text.toString())
        leave(again)
        assertEquals("2 1;2 3", preferences().getString("string_sequence", ""))
    }

    // Job 8
    @Test
    fun plotSettingsShowTheChosenAxis() {
        val main = open(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.action_plot_settings)
        val screen = settingsOf(startedBy(main, PlotSettingsActivity::class.java))
        // Nothing was written for plot_min, so the summary shows the screen's default.
        assertEquals("6", screen.findPreference("plot_min").summary)
        enter(screen.findPreference("plot_scale"), "logarithmic")
        // The summary shows the entry's label while the stored value stays the key.
        assertEquals("Логарифмическая", screen.findPreference("plot_scale").summary)
        assertEquals("logarithmic", (screen.findPreference("plot_scale") as ListPreference).value)
    }

    // Jobs 14 and 15
    @Test
    fun aboutAndLicensesOpenFromTheMenu() {
        val main = open(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.action_about)
        val about = startedBy(main, AboutActivity::class.java)
        assertEquals("MEAS PDS", about.findViewById<TextView>(R.id.about_text).text.lines()[0])
        assertTrue(about.findViewById<TextView>(R.id.about_text).text.contains("Версия 1.0"))
        shadowOf(main).clickMenuItem(R.id.action_licenses)
        val licenses = startedBy(main, LicensesActivity::class.java)
        // The licenses text is the first child of the content view.
        val text = (shadowOf(licenses).contentView as ViewGroup).getChildAt(0) as TextView
        assertTrue(text.text.contains("Apache License 2.0"))
    }
}
