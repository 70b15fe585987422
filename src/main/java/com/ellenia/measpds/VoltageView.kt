/*
 * Draws a horizontal bar meter for a signed value on a yellow background. Positive values fill red
 * to the right of the centre and zero or negative values fill blue to the left. A grey outline and
 * black minus and plus signs at one quarter and three quarters of the width are drawn on top.
 * setValue stores the value and invalidates, so the next onDraw shows it.
 */
package com.ellenia.measpds

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.View

class VoltageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private var value = 0.0f

    fun setValue(v: Float) {
        value = v
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bgPaint = Paint()
        bgPaint.color = 0xffffff00.toInt()
        bgPaint.style = Paint.Style.FILL
        canvas.drawPaint(bgPaint)

        val valuePaint = Paint()
        val valueRect = RectF(canvas.clipBounds)
        Log.d("MEAS_PDS", "displaying value $value")
        if (value > 0) {
            // The width used on the next line is measured after left moves to the centre, so it is
            // half the view: at 200 px wide and value 0.25, left = 100 and right = 125, and a
            // value of 1 reaches the edge.
            valueRect.left = (valueRect.left + valueRect.right)*0.5f
            valueRect.right = valueRect.left + valueRect.width()*value
            valuePaint.color = 0xffff0000.toInt()
        } else {
            valueRect.right = (valueRect.left + valueRect.right)*0.5f
            // Same half-width scaling to the left: at 200 px and value -0.5, right = 100 and left
            // = 100 + 100 * (-0.5) = 50.
            valueRect.left = valueRect.right + valueRect.width()*value
            valuePaint.color = 0xff0000ff.toInt()
        }
        valuePaint.style = Paint.Style.FILL
        canvas.drawRect(valueRect, valuePaint)

        // The fill paint is reused for the outline after switching it to a grey stroke.
        val rectPaint = valuePaint
        val rect = RectF(canvas.clipBounds)
        rectPaint.style = Paint.Style.STROKE
        rectPaint.color = 0xff888888.toInt()
        canvas.drawRect(rect, rectPaint)

        val circlePaint = Paint()
        // Each sign arm extends a quarter of the height from its centre, so a sign spans half the
        // view height.
        val delta = rect.height()*0.25f
        circlePaint.color = 0xff000000.toInt()
        circlePaint.style = Paint.Style.STROKE
        circlePaint.strokeWidth = context.resources.getDimensionPixelSize(R.dimen.stroke_width).toFloat()
        canvas.drawLine(rect.left + rect.width()*0.25f - delta, rect.top + rect.height()*0.5f, rect.left + rect.width()*0.25f + delta, rect.top + rect.height()*0.5f, circlePaint)
        // This vertical stroke and the horizontal one on the next line form the plus sign at three
        // quarters of the width.
        canvas.drawLine(rect.left + rect.width()*0.75f, rect.top + rect.height()*0.5f - delta, rect.left + rect.width()*0.75f, rect.top + rect.height()*0.5f + delta, circlePaint)
        canvas.drawLine(rect.left + rect.width()*0.75f - delta, rect.top + rect.height()*0.5f, rect.left + rect.width()*0.75f + delta, rect.top + rect.height()*0.5f, circlePaint)
    }
}
