package com.ellenia.measpds

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Charge of the instrument's 12 V battery, drawn as a battery whose fill runs from EMPTY_VOLTAGE
 * (nothing) to FULL_VOLTAGE (all of it). 0 V, the value shown without a link, is empty.
 */
class BatteryIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private var value = 0.0f

    fun setValue(v: Float) {
        value = v
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bounds = RectF(canvas.clipBounds)
        val stroke = context.resources.getDimensionPixelSize(R.dimen.stroke_width).toFloat()
        // The terminal takes the last tenth of the width
        val body = RectF(bounds.left + stroke, bounds.top + stroke,
            bounds.right - bounds.width() * 0.1f, bounds.bottom - stroke)
        val terminal = RectF(body.right, bounds.top + bounds.height() * 0.3f,
            bounds.right - stroke, bounds.bottom - bounds.height() * 0.3f)

        val charge = ((value - EMPTY_VOLTAGE) / (FULL_VOLTAGE - EMPTY_VOLTAGE)).coerceIn(0.0f, 1.0f)
        val fillPaint = Paint()
        fillPaint.style = Paint.Style.FILL
        // Green above half, yellow above a fifth, red below
        fillPaint.color = when {
            charge > 0.5f -> 0xff00a000.toInt()
            charge > 0.2f -> 0xffe0c000.toInt()
            else -> 0xffd00000.toInt()
        }
        canvas.drawRect(body.left, body.top, body.left + body.width() * charge, body.bottom, fillPaint)

        val framePaint = Paint()
        framePaint.style = Paint.Style.STROKE
        framePaint.strokeWidth = stroke
        framePaint.color = 0xff000000.toInt()
        canvas.drawRect(body, framePaint)
        framePaint.style = Paint.Style.FILL
        canvas.drawRect(terminal, framePaint)
    }

    companion object {
        const val FULL_VOLTAGE = 12.7f
        const val EMPTY_VOLTAGE = 10.5f
    }
}
