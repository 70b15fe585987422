/*
 * Shows and edits the measurement settings stored in the default SharedPreferences. The activity
 * hosts a PreferenceFragment that loads the settings XML, then attaches listeners that check new
 * values, mirror them into summaries and write dependent keys. onActivityCreated fills the root
 * directory choices from external storage and seeds the summaries. checkIfFullMode and
 * checkIfOffline lock related settings: measurement type "full" forces sync_type "cable" and
 * komik_auto off, and komik_auto on forces sync_type "front". They run at creation, on resume and
 * from a SharedPreferences listener that is registered in onActivityCreated and unregistered in
 * onDestroy.
 */
package com.ellenia.measpds

import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.util.Log
import android.view.Gravity
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.obsez.android.lib.filechooser.ChooserDialog

class MeasurementSettingsActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_measurement_settings)

		// The fragment is added only on first creation; after a configuration change the fragment
		// manager restores the existing one, and replacing it here would build a second instance.
		if (savedInstanceState == null) {
			fragmentManager
				.beginTransaction()
				.replace(android.R.id.content, MyPreferenceFragment())
				.commit()
		}
	}

	class MyPreferenceFragment : PreferenceFragment() {
		override fun onCreate(savedInstanceState: Bundle?) {
			super.onCreate(savedInstanceState)

			addPreferencesFromResource(R.xml.settings_measurement)

			val preferences = PreferenceManager.getDefaultSharedPreferences(activity.application)

			val filePrefName = "prm_file_location"
			val prmfilePref = findPreference(filePrefName)
			// The chooser opens at the saved prm path, falling back to store_path and then to the
			// external storage root, and lists only files ending in .prm; returning true marks the
			// click as handled.
			prmfilePref.onPreferenceClickListener =
				Preference.OnPreferenceClickListener { preference ->
					ChooserDialog().with(activity)
						.withStartFile(
							preferences.getString(
								filePrefName,
								preferences.getString(
									"store_path",
									Environment.getExternalStorageDirectory().absolutePath
								)
							)
						)
						.withFilterRegex(false, false, ".*\\.(prm)")
						.titleFollowsDir(true)
						.displayPath(true)
						.customizePathView {
							it.gravity = Gravity.RIGHT
						}
						.withChosenListener { path, pathFile ->
							Log.d("MEAS_PDS", "got path: ${path}")
							prmfilePref.summary = path.toString()
							with(preferences.edit()) {
								putString(filePrefName, path.toString())
								// apply() writes in the background; if it throws
								// AbstractMethodError, the synchronous commit() is used instead,
								// and every write in this file follows the same pattern.
								try {
									apply()
								} catch (e: AbstractMethodError) {
									commit()
								}
							}
						}
						.build()
						.show()
					true
				}

			// NOTE: this assumes that the number of electrodes will not
			// change during an execution of the measurements section of
			// the app.
			val n_electrodes = preferences.getString("n_electrodes", "2")!!.toInt()

			// Each key here shares one change listener that branches on the key; keys missing from
			// the XML are skipped by the null check.
			val textPrefs = arrayOf("root_dir_location", "store_path", "store_filename_base", "naccummax", "tolerance", "electrode_m_", "electrode_n_")
			textPrefs.forEach {
				val thePref = findPreference(it)
				if (thePref != null) {
					thePref.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
						override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
							if (it == "root_dir_location" || it == "store_path" || it == "store_filename_base") {
								BipFilenameUtil.setPivot(activity.application, 0)
							}

							// n_electrodes is read once in onCreate, so with the default of 2 an
							// entry of 3 shows the toast and returns false, and the framework then
							// discards the new value.
							if ((it == "electrode_m_" || it == "electrode_n_") && newValue.toString().toInt() > n_electrodes) {
								Toast.makeText(activity.applicationContext, resources.getString(R.string.electrode_out_of_bounds), Toast.LENGTH_SHORT).show()
								return false
							}

							// Setting M to the current N swaps the pair: with M=1 and N=2,
							// choosing M=2 writes N=1, so the two electrodes stay distinct once
							// M=2 is saved.
							if (it == "electrode_m_") {
								val newElecVal = newValue.toString().toInt()
								val mElecVal = preferences.getString("electrode_m_", "1")!!.toInt()
								val nElecVal = preferences.getString("electrode_n_", "2")!!.toInt()
								if (newElecVal == nElecVal) {
									findPreference("electrode_n_")?.summary = mElecVal.toString()
									with(preferences.edit()) {
										putString("electrode_n_", mElecVal.toString())
										try {
											apply()
										} catch (e: AbstractMethodError) {
											commit()
										}
									}
								}
							}

							// This mirrors the M case: with M=1 and N=2, choosing N=1 writes M=2.
							if (it == "electrode_n_") {
								val newElecVal = newValue.toString().toInt()
								val mElecVal = preferences.getString("electrode_m_", "1")!!.toInt()
								val nElecVal = preferences.getString("electrode_n_", "2")!!.toInt()
								if (newElecVal == mElecVal) {
									findPreference("electrode_m_")?.summary = nElecVal.toString()
									with(preferences.edit()) {
										Log.d("MEAS_PDS", "saving electrode_m_ = ${nElecVal}")
										putString("electrode_m_", nElecVal.toString())
										try {
											apply()
										} catch (e: AbstractMethodError) {
											commit()
										}
									}
								}
							}


							preference.summary = newValue.toString()
							// Choosing a root directory also resets store_path and its summary to
							// that same directory.
							if (it == "root_dir_location") {
								findPreference("store_path")?.summary = newValue as String
								with(preferences.edit()) {
									putString("store_path", newValue as String)
									try {
										apply()
									} catch (e: AbstractMethodError) {
										commit()
									}
								}
							}
							// Returning true lets the framework persist newValue after this
							// listener has run.
							return true
						}
					}
				}
			}


			val listPrefs = arrayOf("sync_type", "measurement_type")
			listPrefs.forEach {
				val thePref = findPreference(it) as ListPreference?
				if (thePref != null) {
					thePref.onPreferenceChangeListener =
						object: Preference.OnPreferenceChangeListener {
							override fun onPreferenceChange(preference: Preference,  newValue: Any): Boolean {
								// onPreferenceChange runs before the new value is stored, so this
								// check still sees the old measurement_type; the SharedPreferences
								// listener runs it again after the write.
								if (it == "measurement_type") {
									this@MyPreferenceFragment.checkIfFullMode(preferences)
								}
								if (it == "komik_auto") {
									this@MyPreferenceFragment.checkIfOffline(preferences)
								}
								// The summary shows the human-readable entry label matching the
								// stored value, not the raw value.
								preference.summary = thePref.entries[thePref.findIndexOfValue(newValue as String)]
								return true
							}
						}
				}
			}
		}

		/**
		 * Kept as a field so that onDestroy can unregister the same instance; it also fires for
		 * writes this fragment makes itself.
		 */
		val listener =  object: SharedPreferences.OnSharedPreferenceChangeListener {
			override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
				if (key == "measurement_type") {
					checkIfFullMode(preferences)
				}
				if (key == "komik_auto") {
					checkIfOffline(preferences)
				}
			}
		}

		/**
		 * Locks are re-applied on resume because the stored values may have changed while the
		 * screen was hidden.
		 */
		override fun onResume() {
			super.onResume()
			val preferences = PreferenceManager.getDefaultSharedPreferences(activity.application)
			checkIfFullMode(preferences)
			checkIfOffline(preferences)
		}

		/**
		 * In full mode, sync_type and komik_auto are overwritten, both preferences are disabled
		 * and the sync summary shows the first entry label; otherwise both are only re-enabled,
		 * and the values written earlier are not restored.
		 */
		fun checkIfFullMode(preferences: SharedPreferences) {
			if (preferences.getString("measurement_type", "") == "full") {
				// Full mode forces cable sync and turns komik_auto off
				with(preferences.edit()) {
					putString("sync_type", "cable")
					putBoolean("komik_auto", false)
					try {
						apply()
					} catch (e: AbstractMethodError) {
						commit()
					}
				}

				val syncPref = findPreference("sync_type") as ListPreference?
				val komikPref = findPreference("komik_auto") as CheckBoxPreference?
				if (syncPref != null) {
					syncPref.isEnabled = false
				}
				if (komikPref != null) {
					komikPref.isEnabled = false
				}
				if (syncPref != null) {
					syncPref.summary = syncPref.entries[0]
				}
				if (komikPref != null) {
					komikPref.isChecked = false
				}
			} else {
				val syncPref = findPreference("sync_type") as ListPreference?
				val komikPref = findPreference("komik_auto") as CheckBoxPreference?
				if (syncPref != null) {
					syncPref.isEnabled = true
				}
				if (komikPref != null) {
					komikPref.isEnabled = true
				}
			}
		}

		/**
		 * Full mode takes precedence, so this returns early and leaves the locks set by
		 * checkIfFullMode in place.
		 */
		fun checkIfOffline(preferences: SharedPreferences) {
			if (preferences.getString("measurement_type", "") == "full") {
				return
			}

			// When komik_auto is on, sync_type is forced to "front", disabled, and its summary
			// shows the second entry label; when it is off, the preference is only re-enabled.
			if (preferences.getBoolean("komik_auto", false)) {
				// Tweak the sync_type value
				with(preferences.edit()) {
					putString("sync_type", "front")
					try {
						apply()
					} catch (e: AbstractMethodError) {
						commit()
					}
				}

				val syncPref = findPreference("sync_type") as ListPreference?
				if (syncPref != null) {
					syncPref.isEnabled = false
				}
				if (syncPref != null) {
					syncPref.summary = syncPref.entries[1]
				}
			} else {
				val syncPref = findPreference("sync_type") as ListPreference?
				if (syncPref != null) {
					syncPref.isEnabled = true
				}
			}
		}

        override fun onActivityCreated(savedInstanceState: Bundle?) {
			super.onActivityCreated(savedInstanceState)

			val preferences = PreferenceManager.getDefaultSharedPreferences(activity.application)
			val rootPref = findPreference("root_dir_location") as ListPreference?

			// Offer the external storage dirs as root dir options
			val externalDirs: Array<CharSequence> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				activity.getExternalFilesDirs(null)
			} else {
				arrayOf(Environment.getExternalStorageDirectory())
			}.map { f -> f.absolutePath as CharSequence }.toTypedArray()

			if (rootPref != null) {
				// Entries and entry values are the same path strings, so the stored value is the
				// absolute path itself.
				rootPref.entries = externalDirs
			}
			if (rootPref != null) {
				rootPref.entryValues = externalDirs
			}

			// Then initialize the right values by default
			val stringPrefs = arrayOf("prm_file_location", "root_dir_location", "store_path", "store_filename_base")
			stringPrefs.forEach {
				val thePref = findPreference(it)

				// An empty store_path or root_dir_location defaults to the first external
				// directory, which is also written back so later readers see it.
				if ((it == "store_path" || it == "root_dir_location") && externalDirs.size > 0) {
					var curVal = preferences.getString(it, "")
					if (curVal == "") {
						with(preferences.edit()) {
							curVal = externalDirs[0].toString()
							putString(it, curVal)
							try{
								apply()
							} catch (e: AbstractMethodError) {
								commit()
							}
						}
					}

					thePref.summary = curVal
					Log.d("MEAS_PDS", "${it} set to ${curVal}")
				} else {
					thePref.summary = preferences.getString(it, "")
				}
			}

			val naccummax = findPreference("naccummax")

			if (naccummax != null) {
				naccummax.summary = preferences.getInt("naccummax", 4).toString()
			}

			val electrodePrefs = listOf("electrode_m_", "electrode_n_")
			val defaultVals = listOf("1", "2")
			// Each electrode key is paired with its default: M with "1" and N with "2".
			electrodePrefs.zip(defaultVals).forEach {
				val thePref = findPreference(it.first)
				if (thePref != null) {
					thePref.summary = preferences.getString(it.first, it.second)
				}
			}

			val tolerancePref = findPreference("tolerance")
			if (tolerancePref != null) {
				tolerancePref.summary = preferences.getFloat("tolerance", 1.5f).toString()
			}

			val listPrefs = arrayOf("sync_type", "measurement_type")
			listPrefs.forEach {
				val thePref = findPreference(it) as ListPreference?
				if (thePref != null) {
					val valueIndex = thePref.findIndexOfValue(preferences.getString(it, ""))
					// findIndexOfValue returns -1 when the stored value matches no entry, and the
					// summary is then left as it is.
					if (valueIndex >= 0) {
						thePref.summary = thePref.entries[valueIndex]
					}
				}
			}

			// The locks are applied once for the current values before the listener is registered
			// to follow later changes.
			checkIfFullMode(preferences)
			checkIfOffline(preferences)
			preferences.registerOnSharedPreferenceChangeListener(listener)
		}

		override fun onDestroy() {
			super.onDestroy()
			PreferenceManager.getDefaultSharedPreferences(activity.application).unregisterOnSharedPreferenceChangeListener(listener)
		}
	}
}
