/*
 * Lets the user edit an ordered list of M–N electrode pairs, kept in default shared preferences
 * under "string_sequence" as "m n" pairs separated by semicolons. onCreate reads n_electrodes and
 * the stored string, builds one row per accepted pair through addPair, and wires the add-to-end
 * button. onPause writes the rows back in on-screen order. Rows are children of
 * string_sequence_top after a first child that is not a pair, so every count and index subtracts
 * one. Each row's own buttons remove it or insert a new row above it, and every change refreshes
 * the length label.
 */
package com.ellenia.measpds

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class StringSequenceActivity : AppCompatActivity() {

    /**
     * Upper bound for the M and N pick lists and for stored pairs accepted on load; onCreate sets
     * it from the "n_electrodes" preference before any row is built.
     */
    var n_electrodes: Int = 2

    /**
     * Builds one row laid out as label, M field, label, N field, remove, add; onPause relies on
     * this order, reading child 1 as M and child 3 as N.
     */
    private fun addPair(m: Int, n: Int): LinearLayout {
        // Create a new row with textViews
        val context: Context = this
        val lay = LinearLayout(context)
        lay.orientation = LinearLayout.HORIZONTAL
        val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_HORIZONTAL
        lay.layoutParams = params
        val view1 = TextView(context)
        view1.text = "M"
        view1.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        view1.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium)
        view1.gravity = Gravity.CENTER_VERTICAL
        view1.setTextColor(Color.BLACK)

        val edit1 = EditText(context)
        edit1.layoutParams = ViewGroup.LayoutParams(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                50f, resources.displayMetrics).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        edit1.setTextAppearance(context, R.style.TextAppearance_AppCompat_Large)
        edit1.setText(m.toString())
        // With focus off, a tap opens the pick dialog instead of the keyboard, so the field only
        // ever takes values from 1 to n_electrodes.
        edit1.isFocusable = false

        val view2 = TextView(context)
        view2.text = "N"
        view2.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        view2.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium)
        view2.gravity = Gravity.CENTER_VERTICAL
        view2.setTextColor(Color.BLACK)

        val edit2 = EditText(context)
        edit2.layoutParams = ViewGroup.LayoutParams(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt(),
                ViewGroup.LayoutParams.MATCH_PARENT)
        edit2.setTextAppearance(context, R.style.TextAppearance_AppCompat_Large)
        edit2.setText(n.toString())
        edit2.isFocusable = false
        edit1.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("M")
            // The choices are built on each click from the current n_electrodes, e.g. 3 gives the
            // labels "1", "2" and "3".
            val numbers = IntArray(n_electrodes)
            for (i in 0 until n_electrodes) {
                numbers[i] = i + 1
            }
            val labels = numbers.mapTo(ArrayList<CharSequence>(n_electrodes)) { it.toString() }.toTypedArray()
            builder.setItems(labels) { _, which ->
                // The 'which' argument contains the index position
                // of the selected item
                if (edit2.text.toString() == labels[which]) {
                    // Picking the value N already holds swaps the two fields, so a pair never
                    // names one electrode twice; e.g. M = 1, N = 2 and picking 2 for M gives M =
                    // 2, N = 1.
                    edit2.setText(edit1.text.toString())
                }
                edit1.setText(labels[which])
            }
            builder.show()
        }
        edit2.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("N")
            val numbers = IntArray(n_electrodes)
            for (i in 0 until n_electrodes) {
                numbers[i] = i + 1
            }
            val labels = numbers.mapTo(ArrayList<CharSequence>(n_electrodes)) { it.toString() }.toTypedArray()
            builder.setItems(labels) { _, which ->
                // The 'which' argument contains the index position
                // of the selected item
                if (edit1.text.toString() == labels[which]) {
                    // Same swap as for M: e.g. M = 3, N = 1 and picking 3 for N gives N = 3, M =
                    // 1.
                    edit1.setText(edit2.text.toString())
                }
                edit2.setText(labels[which])
            }
            builder.show()
        }

        val button1 = Button(context)
        button1.text = getString(R.string.remove)
        button1.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        button1.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium)
        button1.includeFontPadding = false
        button1.setTextColor(Color.BLACK)
        // After removal the label counts the remaining children minus the first one, which is not
        // a pair.
        button1.setOnClickListener {
            val top = findViewById<LinearLayout>(R.id.string_sequence_top)
            top.removeView(lay)
            val text = findViewById<TextView>(R.id.text_sequence_length)
            val lengthLabel = String.format(getString(R.string.n_measurements,
                    (top.childCount - 1)))
            text.text = lengthLabel
        }

        val button2 = Button(context)
        button2.text = getString(R.string.add)
        button2.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        button2.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium)
        button2.includeFontPadding = false
        button2.setTextColor(Color.BLACK)
        button2.setOnClickListener {
            val top = findViewById<LinearLayout>(R.id.string_sequence_top)
            val nextRow = addPair(1, 2)
            // Inserting at this row's current index pushes it down, so the new (1, 2) row appears
            // directly above the row whose add button was pressed.
            top.addView(nextRow, top.indexOfChild(lay))
            val text = findViewById<TextView>(R.id.text_sequence_length)
            val lengthLabel = String.format(getString(R.string.n_measurements,
                    (top.childCount - 1)))
            text.text = lengthLabel
        }
        lay.addView(view1)
        lay.addView(edit1)
        lay.addView(view2)
        lay.addView(edit2)
        lay.addView(button1)
        lay.addView(button2)
        return lay
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_string_sequence)
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        // Add the sequence to the top of the activity
        n_electrodes = prefs.getString("n_electrodes", "2")!!.toInt()
        // With no stored value the default "1 2" yields a single row with M = 1 and N = 2.
        val sequence: String = prefs.getString("string_sequence", "1 2")!!
        val mn = sequence.split(";")
        for (p in mn) {
            // An empty stored sequence splits into one empty entry, which is skipped here; spaces
            // around a pair are ignored.
            if (p.isNotBlank()) {
                // Each pair is split on a single space into M then N.
                val mnPair = p.trim().split(" ")
                // Don't allow measurement with itself
                if (mnPair[0].toInt() == mnPair[1].toInt()) {
                    continue
                }
                // Skip pairs that refer to electrodes beyond n_electrodes
                if (mnPair[0].toInt() > n_electrodes ||
                        mnPair[1].toInt() > n_electrodes) {
                    continue
                }
                val nextRow = addPair(mnPair[0].toInt(), mnPair[1].toInt())
                val top = findViewById<LinearLayout>(R.id.string_sequence_top)
                // Accepted pairs are appended in stored order after the non-pair first child.
                top.addView(nextRow)
            }
        }

        findViewById<Button>(R.id.add_to_end).setOnClickListener {
            val top = findViewById<LinearLayout>(R.id.string_sequence_top)
            // i is the number of pair rows. With n_electrodes = 4 and two rows, i = 2 < 3, so (3,
            // 4) is added; with three rows, i = 3 is not below 3, so the sequence restarts at (1,
            // 2).
            val i = top.childCount - 1
            // Continue with the next adjacent pair while electrodes remain
            if (i < n_electrodes - 1) {
                val nextRow = addPair((i + 1), (i + 2))
                top.addView(nextRow)
            } else {
                // Wrap around to the first pair
                val nextRow = addPair(1, 2)
                top.addView(nextRow)
            }
            val text = findViewById<TextView>(R.id.text_sequence_length)
            val lengthLabel = String.format(getString(R.string.n_measurements,
                    (top.childCount - 1)))
            text.text = lengthLabel
        }

        // Set label with length of sequence
        val text = findViewById<TextView>(R.id.text_sequence_length)
        val top = findViewById<LinearLayout>(R.id.string_sequence_top)
        // The label shows the number of pair rows, i.e. children minus the first non-pair child.
        val lengthLabel = String.format(getString(R.string.n_measurements,
                (top.childCount - 1)))
        text.text = lengthLabel
    }

    override fun onPause() {
        super.onPause()
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        val top = findViewById<LinearLayout>(R.id.string_sequence_top)
        val count = top.childCount
        var mnString = ""
        // index 0 is not a pair row
        for (i in 1 until count) {
            // The cast assumes every child after index 0 is a row made by addPair.
            val child = top.getChildAt(i) as LinearLayout
            if (i > 1) {
                mnString += ";"
            }
            // Rows (1, 2) and (3, 4) give "1 2;3 4". With no rows the result is an empty string,
            // which onCreate reads back as no rows because blank entries are skipped.
            mnString += ("${(child.getChildAt(1) as EditText).text} "
                    + (child.getChildAt(3) as EditText).text)
        }
        val localEditor = prefs.edit()
        localEditor.putString("string_sequence", mnString)
        try {
            // Saving on every pause means the stored sequence matches the screen whenever the user
            // leaves it.
            localEditor.apply()
        } catch (e: AbstractMethodError) {
            // Fall back to commit() where apply() is missing
            localEditor.commit()
        }
    }
}
