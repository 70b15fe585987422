/*
 * Offers a dialog preference that stores an Int chosen with a NumberPicker, with bounds, an
 * even-only mode and a default read from XML attributes. In even-only mode the picker works on
 * half the stored value: a stored 6 shows at position 3, labelled "6", and the picked value is
 * doubled on OK. The value is persisted only when the change listener accepts it.
 */
package com.ellenia.measpds

import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.preference.DialogPreference
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView.OnEditorActionListener

class NumberPickerPreference : DialogPreference {
	private lateinit var mNumberPicker: NumberPicker
	private val mMax: Int
	private val mMin: Int
	private val mOnlyEven: Boolean
	private val mDefault: Int

	/**
	 * Without attributes, the bounds default to 0..5 and the default value to the minimum.
	 */
	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		val dialogType = context.obtainStyledAttributes(
			attrs,
			R.styleable.DialogPreference,
			0, 0
		)
		val a = context.obtainStyledAttributes(
			attrs,
			R.styleable.NumberPickerPreference,
			0, 0
		)

		mMax = a.getInt(R.styleable.NumberPickerPreference_maxValue, 5)
		mMin = a.getInt(R.styleable.NumberPickerPreference_minValue, 0)
		mOnlyEven = a.getBoolean(R.styleable.NumberPickerPreference_onlyEven, false)
		mDefault = a.getInt(R.styleable.NumberPickerPreference_android_defaultValue, mMin)
		dialogType.recycle()
		a.recycle()
	}


	override fun onCreateDialogView(): View? {
		val max = mMax
		var min = mMin
		val inflater = context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val dialog: View = inflater.inflate(R.layout.number_picker_dialog, null)
		this.mNumberPicker =
			dialog.findViewById(R.id.number_picker) as NumberPicker
		var value = getPersistedInt(mDefault)
		// In even-only mode, min and max are picker positions, not values: with 0..5 the labels
		// read 0, 2, …, 10, and a stored 8 opens at position 4.
		if (mOnlyEven) value /= 2
		mNumberPicker.maxValue = max
		mNumberPicker.minValue = min
		mNumberPicker.value = value
		mNumberPicker.wrapSelectorWheel = false
		if (mOnlyEven) {
			val newValues = mutableListOf<String>()
			while (min <= max) {
				newValues.add((2 * min).toString())
				min++
			}
			mNumberPicker.displayedValues = newValues.toTypedArray()
		}
		// The picker's internal text field is looked up by its system resource name so that typed
		// input can be configured.
		val inputText =
			mNumberPicker
				.findViewById(
					Resources.getSystem().getIdentifier(
						"numberpicker_input", "id", "android"
					)
				) as EditText
		inputText.setSelectAllOnFocus(true)
		// The keyboard's Done key acts like OK: onClick records the positive button, so dismissing
		// the dialog reaches onDialogClosed with positiveResult true.
		inputText.setOnEditorActionListener(OnEditorActionListener { v, actionId, event ->
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				onClick(null, AlertDialog.BUTTON_POSITIVE)
				this.dialog.dismiss()
				return@OnEditorActionListener true
			}
			false
		})

		// only numbers
		inputText.setInputType(InputType.TYPE_CLASS_NUMBER)
		return dialog
	}

	override fun onDialogClosed(positiveResult: Boolean) {
		// when the user selects "OK" and the listener accepts it, persist the new value
		if (positiveResult) {
			// Clearing focus commits any typed text into the picker's value before that value is
			// read.
			mNumberPicker.clearFocus()
			var newValue = mNumberPicker.value
			if (mOnlyEven) newValue *= 2
			if (callChangeListener(newValue)) {
				persistInt(newValue)
			}
		}
	}
}
