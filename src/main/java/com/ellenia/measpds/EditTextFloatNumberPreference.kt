/*
 * Stores a number as a float preference and shows it as text in a numeric dialog. setText parses
 * the string into a held Double, persists it as a float, and tells dependents when the held value
 * switches between present and absent. Restored or default values are turned into text and passed
 * through setText, so every value is parsed and persisted the same way.
 */
package com.ellenia.measpds

import android.content.Context
import android.content.DialogInterface
import android.content.res.TypedArray
import android.preference.EditTextPreference
import android.text.InputType
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.TextView.OnEditorActionListener

class EditTextFloatNumberPreference : EditTextPreference {
    private var mNumber: Double? = null

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context) : super(context) {
        init()
    }

    override fun setText(text: String) {
        val wasBlocking = shouldDisableDependents()
        mNumber = parse(text)
        // Unparseable text still persists 0f but leaves mNumber null. For example, "abc" stores 0f
        // while getText returns null and dependents are disabled.
        persistFloat(mNumber?.toFloat() ?: 0f)
        val isBlocking = shouldDisableDependents()
        // Dependents are notified only when the blocking state flips, not on every edit.
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking)
        }
    }

    override fun getText(): String? = mNumber?.toString()

    /**
     * Blocks while no number is held; the base check reads EditTextPreference's own text, which
     * setText here never sets.
     */
    override fun shouldDisableDependents(): Boolean = mNumber == null || !isEnabled

    private fun init() {
        // Configure EditText view for floating point number input
        val editTextView = editText.apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        }

        editTextView.setOnEditorActionListener(OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Make sure we record the change even if the user didn't click OK
                onClick(null, DialogInterface.BUTTON_POSITIVE)
                dialog.dismiss()
                return@OnEditorActionListener true
            }
            false
        })
        editTextView.clearFocus()
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? {
        return mNumber?.let {
            a.getFloat(index, it.toFloat())
        } ?: a.getFloat(index, 0f)
    }

    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        val textValue = if (restoreValue) {
            // Prefers the persisted float, falling back to the held number or 0. For example, a
            // persisted 2.5f becomes "2.5".
            mNumber?.let { getPersistedFloat(it.toFloat()).toString() } ?: getPersistedFloat(0f).toString()
        } else {
            // A missing default gives "0". Any non-Float default fails the cast.
            defaultValue?.let { it as Float }?.toString() ?: "0"
        }
        setText(textValue)
    }

    /**
     * Returns null for null or non-numeric text. For example, "1e3" gives 1000.0 and "" gives
     * null.
     */
    private fun parse(text: String?): Double? = try {
        text?.toDouble()
    } catch (e: NumberFormatException) {
        null
    }
}
