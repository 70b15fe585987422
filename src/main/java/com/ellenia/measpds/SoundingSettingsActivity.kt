package com.ellenia.measpds

import android.content.Intent
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager

import androidx.appcompat.app.AppCompatActivity

class SoundingSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sounding_settings)
        // Only on a fresh start; after recreation the fragment manager already restores the
        // fragment, so it is not added again.
        if (savedInstanceState == null) {
            fragmentManager
                    .beginTransaction()
                    .replace(android.R.id.content, MyPreferenceFragment())
                    .commit()
        }
    }

    class MyPreferenceFragment : PreferenceFragment() {
        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            val prefs = PreferenceManager.getDefaultSharedPreferences(
                    this.activity.application)
            // Keys and defaults pair up by position, so both lists must keep the same order; zip
            // drops any extra entries of the longer list. Each summary shows the stored float, or
            // its default when unset.
            val tags = listOf("b_line", "b_stn", "line", "a33331", "a1", "m1",
                    "gen_step", "meas_step", "meas_shift")
            val defaults = listOf(1e4f, 1e4f, 0f, 0f, 0f, 0f, 100f, 10f, 10f)
            for (i in tags.zip(defaults)) {
                if (findPreference(i.first) != null) {
                    findPreference(i.first).summary = prefs.getFloat(i.first, i.second).toString()
                }
            }
            // These two are stored as strings, unlike the float settings above.
            if (findPreference("ngrounds") != null) {
                findPreference("ngrounds").summary = prefs.getString("ngrounds", "1")
            }
            if (findPreference("n_electrodes") != null) {
                findPreference("n_electrodes").summary =
                        prefs.getString("n_electrodes", "2")
            }
        }
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.settings_sounding)

            val p = findPreference("btn_sequence_in_string")
            p.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val i = Intent(activity, StringSequenceActivity::class.java)
                startActivity(i)
                return@OnPreferenceClickListener true
            }
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                    this.activity.application)

            // Every listed preference gets its summary refreshed on change, and a change of
            // n_electrodes also pulls the stored M and N electrodes into range.
            val tags = listOf("b_line", "b_stn", "line", "a1", "m1",
                    "gen_step", "meas_step", "meas_shift", "ngrounds", "n_electrodes")
            for (t in 0 until tags.size) {
                if (findPreference(tags[t]) != null) {
                    findPreference(tags[t]).onPreferenceChangeListener =
                            Preference.OnPreferenceChangeListener { preference, o ->
                        if (tags[t] == "n_electrodes") {
                            // The new value must parse as an integer, otherwise toInt() throws.
                            val nElectrodes = o.toString().toInt()
                            val mElecVal = sharedPreferences.getString("electrode_m_", "1")!!.toInt()
                            val nElecVal = sharedPreferences.getString("electrode_n_", "2")!!.toInt()
                            val localEditor = sharedPreferences.edit()
                            // Branches are tested in order and only the first match applies; each
                            // keeps M and N within 1..nElectrodes and apart. Example: nElectrodes =
                            // 3, M = 5, N = 4 gives N = 3 and M = 2.
                            when {
                                mElecVal > nElectrodes && nElecVal > nElectrodes -> {
                                    // Both m and n were above the new value: n becomes the last electrode, m the one before
                                    localEditor.putString("electrode_n_", nElectrodes.toString())
                                    localEditor.putString("electrode_m_", (nElectrodes - 1).toString())
                                }
                                mElecVal > nElectrodes && nElecVal == nElectrodes -> {
                                    localEditor.putString("electrode_m_", (nElectrodes - 1).toString())
                                }
                                // M sits on the last electrode and N is above it, so N moves just
                                // below M, e.g. nElectrodes = 3, M = 3, N = 5 gives N = 2.
                                mElecVal <= nElectrodes && nElecVal > nElectrodes && mElecVal == nElectrodes -> {
                                    localEditor.putString("electrode_n_", (nElectrodes - 1).toString())
                                }
                                mElecVal > nElectrodes -> {
                                    // m was above the new value, set it to n_electrodes
                                    localEditor.putString("electrode_m_", nElectrodes.toString())
                                }
                                nElecVal > nElectrodes -> {
                                    // n was above the new value, set it to n_electrodes
                                    localEditor.putString("electrode_n_", nElectrodes.toString())
                                }
                            }
                            try {
                                localEditor.apply()
                            } catch (e: AbstractMethodError) {
                                // Fall back to commit() where apply() is missing
                                localEditor.commit()
                            }
                        }
                        // Returning true lets the preference store the new value.
                        preference.summary = o.toString()
                        return@OnPreferenceChangeListener true
                    }
                }
            }
        }
    }
}
