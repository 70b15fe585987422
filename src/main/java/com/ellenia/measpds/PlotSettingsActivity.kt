/*
 * Shows a plot settings screen: the activity hosts a preference fragment that loads its
 * preferences from XML and keeps the summaries of "plot_min" and "plot_scale" in step with their
 * values. Summaries are first filled from the default shared preferences once the activity exists,
 * then refreshed by change listeners that return true so each new value is stored.
 */
package com.ellenia.measpds

import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager

import androidx.appcompat.app.AppCompatActivity

class PlotSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        // Display the fragment as the main content.
        setContentView(R.layout.activity_plot_settings)
        // Only on first creation; after recreation the framework restores the fragment itself, so
        // adding it again would create a duplicate.
        if (savedInstanceState == null) {

            // Uses the platform fragmentManager because PreferenceFragment is a framework
            // fragment, not an androidx one.
            fragmentManager.beginTransaction()
                    .replace(android.R.id.content, MyPreferenceFragment())
                    .commit()
        }
    }
    class MyPreferenceFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.settings_plot)

            findPreference("plot_min")?.apply {
                onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                        preference.summary = newValue.toString()
                        return true
                    }
                }
            }

            (findPreference("plot_scale") as ListPreference?)?.apply {
                onPreferenceChangeListener = object: Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                        // Maps the stored value to its display text by index, e.g. the third entry
                        // value shows entries[2].
                        preference.summary = entries[findIndexOfValue(newValue as String)]
                        return true
                    }

                }
            }
        }
        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            val defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(activity.application)
            // Reads the value as an Int, defaulting to 6 when unset.
            findPreference("plot_min").summary = defaultSharedPref.getInt("plot_min", 6).toString()
            (findPreference("plot_scale") as ListPreference?)?.apply{
                val selected = findIndexOfValue(defaultSharedPref.getString("plot_scale", ""))
                // findIndexOfValue gives -1 when no entry value matches, and then the summary is
                // left unchanged.
                if( selected >= 0) {
                    summary = entries[selected]
                }
            }
        }
    }

}
