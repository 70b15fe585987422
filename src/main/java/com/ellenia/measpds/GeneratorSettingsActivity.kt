/*
 * Shows the generator settings: a preference fragment for two text values, plus one row per ground
 * built at runtime, each with a current picker and a stability-check button. The chosen currents
 * are kept as indices into the ground_current string array in the shared groundCurrentIndices.
 * onCreate loads them from the "ground_current_indices" preference, and onPause writes them back
 * as a space-separated string. Device actions are posted as messages to
 * ElgeoConnector.connHandlerGlobal with a callback. Each callback moves to the UI thread and fills
 * a dialog unless the user pressed abort. Buttons that talk to the device are enabled only while
 * connGlobal reports STATE_CONNECTED.
 */
package com.ellenia.measpds

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class GeneratorSettingsActivity : AppCompatActivity() {
    /**
     * Preference screen placed into the settings_generator container; after each edit it shows the
     * current value as the summary.
     */
    class MyPreferenceFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.settings_generator)
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity.application)

            val prefList = arrayOf("initial_ground", "Timp")

            for (i in prefList.indices) {
                val pref = findPreference(prefList[i])
                if (pref != null) {
                    // Each of the two preferences gets its own listener, which copies the new
                    // value into the summary so the screen reflects the edit without reloading.
                    pref.onPreferenceChangeListener = object: Preference.OnPreferenceChangeListener {
                        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                            preference.summary = newValue.toString()

                            // Returning true lets the preference framework store the new value;
                            // false would reject the change.
                            return true
                        }
                    }
                }
            }
        }

        // Resizes the preference container so that the whole list is shown without scrolling
        private fun updateView() {
            // The fragment may have no view yet or any longer, so the resize is skipped in that
            // case.
            if (view != null) {
                val view = view!!

                val listView = view.findViewById<ListView>(android.R.id.list)

                listView.requestLayout()
                val listAdapter = listView.adapter
                if (listAdapter != null) {
                    var totalHeight = 0
                    // getView is called with no recycled view, so every row is inflated fresh just
                    // to be measured.
                    for (i in 0 until listAdapter.count) {
                        val listItem = listAdapter.getView(i, null, listView)
                        // Unspecified specs let each row report its natural height.
                        listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                        totalHeight += listItem.measuredHeight
                    }

                    val settingsLayout = activity.findViewById<LinearLayout>(R.id.settings_generator)
                    val params = settingsLayout.layoutParams
                    // Sums row heights plus one divider per row: for 3 rows of 48 px and a 2 px
                    // divider this gives 144 + 6 = 150 px.
                    params.height = totalHeight + (listView.dividerHeight * (listAdapter.count))
                    settingsLayout.setLayoutParams(params)
                }
            }
        }

        /**
         * Runs after the hosting activity is created, so activity and the fragment view both
         * exist; summaries are filled from stored values, and "1" is shown when a key is absent.
         */
        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity.application)

            val initGroundPref = findPreference("initial_ground")
            if (initGroundPref != null) {
                initGroundPref.summary = preferences.getString("initial_ground", "1")
            }

            val timpPref = findPreference("Timp")
            if (timpPref != null) {
                timpPref.summary = preferences.getString("Timp", "1")
            }

            // Called last so the list already holds its preferences when the rows are measured.
            updateView()
        }
    }

    /**
     * Saves the ground current choices whenever the activity leaves the foreground, so they
     * survive a restart of the process.
     */
    override fun onPause() {
        super.onPause()

        val preferences = PreferenceManager.getDefaultSharedPreferences(application)

        var indices: String = ""
        // Always writes 11 entries, one per slot of groundCurrentIndices, for example "3 0 0 0 0 0
        // 0 0 0 0 0", whatever the number of grounds shown.
        for (i in 0..10) {
            if (i > 0) {
                indices += ' '
            }
            indices += groundCurrentIndices[i]
        }

        val editor = preferences.edit()

        editor.putString("ground_current_indices", indices)
        try {
            // apply writes asynchronously; if the editor implementation lacks apply, the call
            // throws AbstractMethodError and commit writes synchronously instead.
            editor.apply()
        }
        catch (e: AbstractMethodError) {
            editor.commit()
        }
    }

    /**
     * Re-evaluates the enabled states on every return to the foreground, because the connection
     * state may have changed while the screen was hidden.
     */
    override fun onResume() {
        super.onResume()

        val leakButton = findViewById<Button>(R.id.leakage_current)
        leakButton.isEnabled = (ElgeoConnector.connGlobal != null  && ElgeoConnector.connGlobal?.state == ElgeoConnector.STATE_CONNECTED)

        val autoButton = findViewById<Button>(R.id.choose_automatic_current)
        autoButton.isEnabled = (ElgeoConnector.connGlobal != null  && ElgeoConnector.connGlobal?.state == ElgeoConnector.STATE_CONNECTED)

        val linearLayout: LinearLayout = findViewById(R.id.settings_generator_top)
        val nchildren = linearLayout.childCount

        // ground rows follow the first three children of the layout
        for (j in 3..< nchildren) {
            // Child 2 of each row is the stability button, following the add order in onCreate; j
            // - 3 turns the child position into a zero-based ground index.
            val ground_layout = linearLayout.getChildAt(j) as LinearLayout
            val button = ground_layout.getChildAt(2) as Button
            button.isEnabled = (ElgeoConnector.connGlobal != null
                    && ElgeoConnector.connGlobal?.state == ElgeoConnector.STATE_CONNECTED
                    && groundCurrentIndices[j - 3] > 0)
        }
    }

    companion object {
        /**
         * One slot per ground, holding an index into the ground_current string array. It lives in
         * the companion, so all instances share it and it persists for the life of the process.
         */
        var groundCurrentIndices = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

        /**
         * Overwrites slots from the stored space-separated string, in order. An absent key yields
         * "" and a single empty token, so nothing changes. "2 0 5" sets slots 0 to 2 and leaves
         * the rest as they were. A non-numeric token makes toInt throw NumberFormatException.
         */
        fun updateGroundCurrentIndices(preferences: SharedPreferences) {
            val indices = preferences.getString("ground_current_indices", "")!!
            val array = indices.split(" ")

            for (i in 0..array.lastIndex) {
                if (array[i] != "")
                    groundCurrentIndices[i] = array[i].toInt()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generator_settings)

        // On recreation the fragment manager restores the fragment itself, so it is added only on
        // a fresh start to avoid a second copy.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(
                R.id.settings_generator, MyPreferenceFragment()
            ).commit()
        }

        val linearLayout: LinearLayout = findViewById(R.id.settings_generator_top)

        val preferences = PreferenceManager.getDefaultSharedPreferences(application)
        // The ground count is stored as a string; it sets how many rows are built and is also
        // passed to the automatic current choice.
        val ngrounds = (preferences.getString("ngrounds", "1"))!!.toInt()

        // Must run before the rows are built, because each row reads its index for the text and
        // the button state.
        updateGroundCurrentIndices(preferences)

        // Numeric current values parallel to the ground_current labels, used by the automatic
        // choice to map a measured current back to an index.
        val currentValues = resources.getIntArray(R.array.ground_current_values)

        // i is the one-based ground number, so its slot in groundCurrentIndices is i - 1.
        var i = 1
        while (i <= ngrounds) {
            val ground_layout = LinearLayout(this)
            ground_layout.orientation = LinearLayout.HORIZONTAL
            ground_layout.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)

            val ground_label = TextView(this)
            ground_label.text = getString(R.string.ground_short) + ' ' + i + ':'
            ground_label.layoutParams = ViewGroup.LayoutParams(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 100f,
                    resources.displayMetrics).toInt(),
                ViewGroup.LayoutParams.MATCH_PARENT)
            ground_label.setTextAppearance(this, androidx.appcompat.R.style.TextAppearance_AppCompat_Medium)
            ground_label.gravity = Gravity.CENTER_VERTICAL
            ground_label.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
            ground_label.setTextColor(Color.BLACK)


            val ground_current = EditText(this)
            ground_current.layoutParams = ViewGroup.LayoutParams(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 110f,
                    resources.displayMetrics).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT)
            ground_current.setTextAppearance(this, androidx.appcompat.R.style.TextAppearance_AppCompat_Large)
            ground_current.setText(resources.getStringArray(R.array.ground_current)[groundCurrentIndices[i - 1]])
            // Not focusable, so a tap opens the choice dialog instead of the keyboard.
            ground_current.isFocusable = false

            // The lambdas below capture i by reference, and i keeps changing until the loop ends;
            // this copy fixes the ground number for this row.
            val groundNo = i

            ground_current.setOnClickListener(View.OnClickListener {
                val builder = AlertDialog.Builder(this)

                builder.setTitle(getString(R.string.current_on_ground) + ' ' + groundNo)
                // which is the position in the same array that is displayed, so the stored index
                // always matches the text shown.
                builder.setItems(R.array.ground_current, DialogInterface.OnClickListener { dialog, which ->
                    ground_current.setText(resources.getStringArray(R.array.ground_current)[which])
                    groundCurrentIndices[groundNo - 1] = which
                    // Looked up by position, which relies on the label, editor, button add order
                    // further down.
                    val button = ground_layout.getChildAt(2) as Button
                    button.isEnabled = (ElgeoConnector.connGlobal != null
                            && ElgeoConnector.connGlobal?.state == ElgeoConnector.STATE_CONNECTED
                            && which > 0)
                })

                builder.show()
            })

            val stability_button = Button(
                this, null, 0, R.style.buttonStyle)

            stability_button.text = getString(R.string.check_stability)
            stability_button.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            stability_button.setPadding(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics).toInt()
            )
            stability_button.gravity = Gravity.CENTER_VERTICAL

            stability_button.setTextAppearance(this, androidx.appcompat.R.style.TextAppearance_AppCompat_Medium)

            stability_button.setBackgroundColor(Color.rgb(200, 200, 200))
            Log.d("MEAS_PDS", "i = $i, ground current index = ${groundCurrentIndices[i-1]} button enabled = ${groundCurrentIndices[i-1] > 0}")
            stability_button.isEnabled = (ElgeoConnector.connGlobal != null
                    && ElgeoConnector.connGlobal?.state == ElgeoConnector.STATE_CONNECTED
                    && groundCurrentIndices[i - 1] > 0)
            // Text colour is set from the enabled state only here; later changes to isEnabled
            // leave the colour as it is.
            if (stability_button.isEnabled)
                stability_button.setTextColor(Color.BLACK)
            else
                stability_button.setTextColor(Color.GRAY)

            stability_button.setOnClickListener(View.OnClickListener {
                val handler = ElgeoConnector.connHandlerGlobal

                // Set by the abort button; callbacks read it so a result that arrives after abort
                // is not written into the dismissed dialog.
                var closed = false
                val builder = AlertDialog.Builder(this)
                    .setPositiveButton(getString(R.string.abort), DialogInterface.OnClickListener {
                            dialog, id -> closed = true
                    })
                builder.setTitle(getString(R.string.checking_stability))
                builder.setMessage("")

                val dialog = builder.create()

                dialog.show()
// operating with connection
                if (handler != null && groundCurrentIndices[groundNo - 1] > 0) {
                    // arg1 is the one-based ground number, arg2 the chosen current index, and obj
                    // the callback that receives the result.
                    val message = handler.obtainMessage(
                        ElgeoConnector.CHECK_STABILITY,
                        groundNo,
                        groundCurrentIndices[groundNo - 1],
                        object: Function1<ElgeoConnector.ErrorDesc, Unit> {
                            override fun invoke(err: ElgeoConnector.ErrorDesc) {
                                Log.d("MEAS_PDS", "got rc = ${err.code}, genStatus = ${err.genStatus}, current = ${err.realCurrent}")
                                // runOnUiThread lets the callback be invoked from any thread while
                                // dialog changes still happen on the UI thread.
                                runOnUiThread {
                                    // The button text changes to OK once a result arrives, even
                                    // after abort; only the message itself is skipped in that
                                    // case.
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("OK")
                                    if (!closed) {
                                        // E_OK is the case shown with the generator status.
                                        // Every other code goes through the generic error message.
                                        if (err.code == E_OK) {
                                            ElgeoUtils.putErrorMessage_getStatus(dialog, err, applicationContext, true)
                                        }
                                        else {
                                            ElgeoUtils.putErrorMessage(dialog, err, applicationContext)
                                        }
                                    }
                                }
                            }
                        })

                    message.sendToTarget()
                }
            })

            ground_layout.addView(ground_label)
            ground_layout.addView(ground_current)
            ground_layout.addView(stability_button)


            // Inserted at i + 2, so ground 1 lands at child position 3, after the three fixed
            // children. onResume and the automatic choice rely on this mapping.
            linearLayout.addView(ground_layout, i + 2)

            i++
        }

        val leakageButton = findViewById<Button>(R.id.leakage_current)
        // Measures leakage current over the connection and shows the value in the dialog title;
        // nothing happens while no handler exists.
        leakageButton.setOnClickListener(View.OnClickListener {
            val handler = ElgeoConnector.connHandlerGlobal
            if (handler != null) {
                var closed = false

                val builder = AlertDialog.Builder(this)
                    .setPositiveButton(getString(R.string.abort), DialogInterface.OnClickListener {
                            dialog, id -> closed = true
                    })
                val dialog = builder.create()
                runOnUiThread {
                    dialog.setTitle(getString(R.string.measuring))
                    dialog.show()
                }

                // operating with connection
                val message = handler.obtainMessage(
                    ElgeoConnector.MEASURE_LEAKAGE,
                    object : Function2<ElgeoConnector.ErrorDesc, Int, Unit> {
                        override fun invoke(err: ElgeoConnector.ErrorDesc, leakage: Int) {
                            Log.d(
                                "MEAS_PDS",
                                "got rc = ${err.code}, genStatus = ${err.genStatus}, leakage = $leakage"
                            )
                            runOnUiThread {
                                // Here the OK label is set only when the user has not aborted.
                                if (!closed) {
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("OK")
                                    if (err.code == E_OK) {
                                        dialog.setTitle(String.format(getString(R.string.leakage_current_fmt), leakage))
                                    } else {
                                        ElgeoUtils.putErrorMessage(dialog, err, applicationContext)
                                    }
                                }
                            }
                        }
                    })

                message.sendToTarget()
            }
        })

        val autoButton = findViewById<Button>(R.id.choose_automatic_current)
        // Asks the device to choose a current for each ground. The callback is invoked once per
        // ground, and its return value is true while the user has not aborted.
        autoButton.setOnClickListener {
            val handler = ElgeoConnector.connHandlerGlobal
            if (handler != null) {
                var closed = false

                val builder = AlertDialog.Builder(this)
                    .setPositiveButton(getString(R.string.abort), DialogInterface.OnClickListener {
                            dialog, id -> closed = true
                    })
                val dialog = builder.create()
                dialog.setTitle(getString(R.string.measuring))
                dialog.show()
// operating with connection
                val message = handler.obtainMessage(
                    ElgeoConnector.AUTOCHOICE_CURRENTS,
                    ngrounds,
                    0,
                    object : Function3<Int, ElgeoConnector.ErrorDesc, Int, Boolean> {
                        override fun invoke(
                            ground: Int,
                            err: ElgeoConnector.ErrorDesc,
                            current: Int
                        ): Boolean {
                            Log.d(
                                "MEAS_PDS",
                                "got ground = $ground, rc = ${err.code}, genStatus = ${err.genStatus}, current = $current"
                            )
                            runOnUiThread {
                                if (!closed) {
                                    if (err.code == E_OK) {
                                        // Picks the last index whose value is below the measured
                                        // current. With values 0, 5, 10, 20 and current 12,
                                        // indices 0, 1 and 2 qualify, so 2 is chosen; a current at
                                        // or below every value leaves 0.
                                        var realCurrentIdx = 0
                                        for (i in currentValues.indices) {
                                            if (currentValues[i] < current)
                                                realCurrentIdx = i
                                        }
                                        groundCurrentIndices[ground - 1] = realCurrentIdx
                                        val groundLayout =
                                            linearLayout.getChildAt(ground + 2) as LinearLayout
                                        val groundCurrent = groundLayout.getChildAt(1) as EditText
                                        groundCurrent.setText(
                                            resources.getStringArray(R.array.ground_current)[realCurrentIdx])

                                        val checkStabilityButton =
                                            groundLayout.getChildAt(2) as Button
                                        // Here the button state depends only on the chosen index;
                                        // the connection state is not checked.
                                        checkStabilityButton.isEnabled = (realCurrentIdx > 0)
                                    } else {
                                        ElgeoUtils.putErrorMessage(
                                            dialog,
                                            err,
                                            applicationContext
                                        )
                                    }
                                }
                                // The result for the last ground closes the dialog, even when the
                                // user has already aborted.
                                if (ground == ngrounds)
                                    dialog.cancel()
                            }
                            // Read when the callback returns, before the posted UI block has
                            // necessarily run.
                            return !closed
                        }
                    })

                message.sendToTarget()
            }
        }

    }
}
