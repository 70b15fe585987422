/*
 * Draws a line-and-dot plot of paired x/y samples on a black canvas, over a grid built from powers
 * of ten. setPoints scans the data once to find the decade bounds of positive x and of each sign
 * of y, and stores them in fields. onDraw then reads those fields through drawGrid, drawData and
 * drawTitles. onDraw first sizes the margins from text metrics, because plotToScreenX and
 * plotToScreenY read those margins to turn data into pixels. The y axis uses a signed logarithm
 * that passes through zero, so positive and negative values share one axis, while the x axis is
 * either logarithmic by decade or linear from zero.
 */
package com.ellenia.measpds

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.TextView
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log
import kotlin.math.pow

/**
 * Holds one data set at a time; setPoints must run before the view is first drawn, because drawing
 * reads the arrays and the x powers with !!.
 */
class PlotView : View {
    /**
     * Samples are drawn in array order; ys is read at the same positions as xs, so it needs at
     * least as many entries.
     */
    private var xs : DoubleArray? = null
    private var ys : DoubleArray? = null
    /**
     * Ceiling of log10 of the largest positive x below 1e15; it sets the top decade of both x
     * scales.
     */
    private var max_x_power10 : Int? = null
    /**
     * Floor of log10 of the smallest such x; it is the left end of the log x scale.
     */
    private var min_x_power10 : Int? = null
    /**
     * The linear x axis ends at this many units of 10^(max_x_power10 − 1).
     */
    private var max_x_multiplier = 0

    /**
     * Ceiling of log10 of the largest positive y, and below it of the largest |y| among negatives;
     * null when that sign has no data, which drops that half of the axis.
     */
    private var max_y_power10_pos: Int? = null
    private var max_y_power10_neg: Int? = null
    /**
     * The smallest decade drawn is 10^-minExp: y powers are clamped to at least -minExp, and the
     * width of the y transform around zero scales with it.
     */
    private var minExp = 6

    private var xtitle: String = ""

    private var ytitle: String = ""

    private var logScaleX: Boolean = false

    /**
     * Recomputed from the text size on every onDraw, before any mapping uses them.
     */
    private var margin_top = 0
    private var margin_bottom = 0
    private var margin_left = 0
    private var margin_right = 0

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Only affects the clamps at the next setPoints and the scale at the next draw, and nothing
     * repaints here, so set it before setPoints.
     */
    fun setMinExp(minexp: Int) {
        minExp = minexp
    }

    fun setXtitle(title: String) {
        xtitle = title
        invalidate()
    }

    fun setYtitle(title: String) {
        ytitle = title
        invalidate()
    }

    fun setLogScaleX(value: Boolean) {
        logScaleX = value
        invalidate()
    }

    fun setPoints(xs : DoubleArray, ys : DoubleArray) {
        this.xs = xs;
        this.ys = ys

        // Reset so that a new data set never inherits bounds from the last one.
        max_x_power10 = null
        min_x_power10 = null
        max_y_power10_pos = null
        max_y_power10_neg = null
        max_x_multiplier = 0

        // Example: x = 350 gives powers 3 and 2 and multiplier ceil(350/100) = 4, so the linear
        // axis ends at 400; a later 450 in the same top decade raises the multiplier to 5 through
        // the check below.
        for(x in xs) {
            // Zero, negative and huge values take no part in the x bounds, since log10 needs a
            // positive argument.
            if (x > 0 && x < 1e15) {
                val max_x_log = ceil(log(x, 10.0))
                val min_x_log = floor(log(x, 10.0))
                // Only a strictly higher decade resets the multiplier; an x in the current top
                // decade is handled by the check further down.
                if(max_x_power10 == null || max_x_power10!! < max_x_log) {
                    max_x_power10 = max_x_log.toInt()
                    max_x_multiplier = ceil(x / 10.0.pow(max_x_power10!!.toDouble() - 1.0)).toInt()
                }
                if(min_x_power10 == null || min_x_power10!! > min_x_log) {
                    min_x_power10 = min_x_log.toInt()
                }

                // Raise the multiplier when x passes the current linear end. An exact power such
                // as 100 gives power 2 and multiplier 10, so the axis ends exactly at 100.
                if(x > 10.0.pow(max_x_power10!!.toDouble() - 1.0) * max_x_multiplier) {
                    max_x_multiplier = ceil(x / 10.0.pow(max_x_power10!!.toDouble() - 1.0)).toInt()
                }
            }
        }

        for(y in ys) {
            // Zero belongs to neither sign range. When every y is zero, both y powers stay null
            // here.
            if (y > 0 && y < 1e15) {
                val max_y_log = ceil(log(y, 10.0))
                val min_y_log = floor(log(y, 10.0))
                // Only the top decade is kept for y; the low end is always -minExp.
                if (max_y_power10_pos == null || max_y_power10_pos!! < max_y_log) {
                    max_y_power10_pos = max_y_log.toInt()
                }
            }
            if (y < 0 && y > -1e15) {
                val max_y_log = ceil(log(-y, 10.0))
                val min_y_log = floor(log(-y, 10.0))
                if (max_y_power10_neg == null || max_y_power10_neg!! < max_y_log) {
                    max_y_power10_neg = max_y_log.toInt()
                }
            }
        }

        // Tiny values still get the smallest decade as their top: y = 1e-9 with minExp 6 gives -6.
        if(max_y_power10_pos != null && max_y_power10_pos!! < -minExp) {
            max_y_power10_pos = -minExp;
        }

        if(max_y_power10_neg != null && max_y_power10_neg!! < -minExp) {
            max_y_power10_neg = -minExp;
        }

        // With every y zero neither side has data; the positive side then spans the smallest
        // decade, so the zero line and the data sit at the bottom of a scale of some height.
        if(max_y_power10_pos == null && max_y_power10_neg == null) {
            max_y_power10_pos = -minExp
        }

        // Without any positive x, the log scale falls back to decades 0 to 1.
        if(min_x_power10 == null) {
            Log.d("MEAS_PDS", "Unexpected min_x_power10 == null");
            min_x_power10 = 0
        }

        if(max_x_power10 == null) {
            Log.d("MEAS_PDS", "Unexpected max_x_power10 == null")
            max_x_power10 = min_x_power10!!+1
            // A linear axis then runs from 0 to 1
            max_x_multiplier = 1
        }

        invalidate()
    }

    /**
     * In log mode the position is log10(x) between the two decade powers, so x must be positive;
     * in linear mode the axis spans 0 to the linear end. Example: with end 400, width 1000 and
     * margins of 100 left and 200 right, x = 200 lands at 100 + 700 × 0.5 = 450.
     */
    private fun plotToScreenX(x : Double, bounds : Rect) : Float {
        val min_val : Double
        val max_val : Double
        val x_val : Double
        if(logScaleX) {
            min_val = min_x_power10!!.toDouble()
            max_val = max_x_power10!!.toDouble()
            x_val = log(x, 10.0)
        } else {
            min_val = 0.0
            max_val = 10.0.pow(max_x_power10!!.toDouble() - 1.0) * max_x_multiplier
            x_val = x
        }

        return (margin_left + (bounds.width() - margin_right - margin_left) * (x_val - min_val) /
                (max_val - min_val)).toFloat()
    }

    /**
     * Maps y with a signed log, sign(y)·log10(1 + |y|/n), which is zero at zero and continuous
     * across it. It then scales the span between the negative and positive ends to the plot
     * height, with higher values nearer the top.
     */
    private fun plotToScreenY(y : Double, bounds : Rect) : Float {
        val min_val: Double = if(max_y_power10_neg != null) -10.0.pow(max_y_power10_neg!!.toDouble()) else 0.0
        val max_val: Double = if(max_y_power10_pos != null) 10.0.pow(max_y_power10_pos!!.toDouble()) else 0.0

        // n is one tenth of the smallest decade: with minExp 6, n = 1e-7, so y = 1e-3 maps to
        // about 4.0 and a top of 10^0 to about 7.0.
        val normalizer = 10.0.pow(-minExp.toDouble() - 1.0)

        val normalized_y = if(y > 0.0) log(y / normalizer + 1.0, 10.0) else -log(1.0 - y / normalizer, 10.0)
        // With no negative data min_val is 0, so zero sits on the bottom edge of the plot.
        val normalized_min = -log(1.0 - min_val / normalizer, 10.0)
        val normalized_max = log( max_val / normalizer + 1.0, 10.0)

        // The fraction is inverted because screen y grows downward.
        return (margin_top + (bounds.height() - margin_top - margin_bottom) *
                (1.0 - (normalized_y - normalized_min) / (normalized_max - normalized_min))).toFloat()
    }

    /**
     * Draws horizontal decade lines for each sign of y with short minor ticks, then the zero line,
     * then vertical lines for x, all between the same data ends the mapping functions use.
     */
    private fun drawGrid(canvas: Canvas) {
        val min_val : Double
        val max_val : Double

        // The ends are in data units because plotToScreenX takes the log itself.
        if(logScaleX) {
            min_val = 10.0.pow(min_x_power10!!.toDouble())
            max_val = 10.0.pow(max_x_power10!!.toDouble())
        } else {
            min_val = 0.0
            max_val = 10.0.pow(max_x_power10!!.toDouble() - 1.0) * max_x_multiplier
        }

        val axesPaint = Paint()
        axesPaint.style = Paint.Style.STROKE
        axesPaint.strokeWidth = 2.0f
        axesPaint.color = Color.GRAY


        // Draw minor lines
        val minorLinePaint = Paint(axesPaint)
        minorLinePaint.strokeWidth = 1.0f

        // The band below 10^-minExp gets ticks at one to nine tenths of it, each 10 px long at the
        // left edge.
        if(max_y_power10_pos != null) {
            // Draw minor for smallest
            for(multiplier in 1..9) {
                val y_val = multiplier * 10.0.pow(-minExp.toDouble() - 1.0)
                val y = plotToScreenY(y_val, canvas.clipBounds)
                val x_start = plotToScreenX(min_val, canvas.clipBounds)
                canvas.drawLine(x_start, y, x_start + 10, y, minorLinePaint)
            }

            // One labelled full-width line per decade; above the lowest decade, ticks at 2..9
            // times the decade beneath fill the gap.
            for(exponent in -minExp..max_y_power10_pos!!) {
                val min_y_val = 10.0.pow(exponent.toDouble())

                if(exponent > -minExp) {
                    val val_less_decade = 10.0.pow(exponent.toDouble() - 1.0)
                    for(multiplier in 2..9) {
                        val y_val = multiplier * val_less_decade
                        val y = plotToScreenY(y_val, canvas.clipBounds)
                        val x_start = plotToScreenX(min_val, canvas.clipBounds)
                        canvas.drawLine(x_start, y, x_start + 10, y, minorLinePaint)
                    }
                }

                val y = plotToScreenY(min_y_val, canvas.clipBounds)
                val min_x = plotToScreenX(min_val, canvas.clipBounds)
                val max_x = plotToScreenX(max_val, canvas.clipBounds)

                canvas.drawLine(min_x, y, max_x, y, axesPaint)
                drawPowerTen(exponent, (margin_left * 0.2).toFloat(), y, false, false, canvas)
            }
        }

        // Mirror of the positive half; drawPowerTen gets minus = true so that it prefixes a sign.
        if(max_y_power10_neg != null) {
            // Draw minor for smallest
            for(multiplier in 1..9) {
                val y_val = -1.0 * multiplier * 10.0.pow(-minExp.toDouble() - 1.0)
                val y = plotToScreenY(y_val, canvas.clipBounds)
                val x_start = plotToScreenX(min_val, canvas.clipBounds)
                canvas.drawLine(x_start, y, x_start + 10, y, minorLinePaint)
            }

            for(exponent in -minExp..max_y_power10_neg!!) {
                val min_y_val = -10.0.pow(exponent.toDouble())

                if(exponent > -minExp) {
                    val val_less_decade = -1.0 * 10.0.pow(exponent.toDouble() - 1.0)
                    for(multiplier in 2..9) {
                        val y_val = multiplier * val_less_decade
                        val y = plotToScreenY(y_val, canvas.clipBounds)
                        val x_start = plotToScreenX(min_val, canvas.clipBounds)
                        canvas.drawLine(x_start, y, x_start + 10, y, minorLinePaint)
                    }
                }

                val y = plotToScreenY(min_y_val, canvas.clipBounds)
                val min_x = plotToScreenX(min_val, canvas.clipBounds)
                val max_x = plotToScreenX(max_val, canvas.clipBounds)

                canvas.drawLine(min_x, y, max_x, y, axesPaint)
                drawPowerTen(exponent, (margin_left * 0.2).toFloat(), y, true, false, canvas)
            }
        }

        val zeroY = plotToScreenY(0.0, canvas.clipBounds)
        val zeroX = plotToScreenX(0.0, canvas.clipBounds)

        val textPaint = createTextPaint(canvas)
        val textBounds = Rect()
        textPaint.getTextBounds("0", 0, 1, textBounds)

        val min_x = plotToScreenX(min_val, canvas.clipBounds)
        val max_x = plotToScreenX(max_val, canvas.clipBounds)
        canvas.drawLine(min_x, zeroY, max_x, zeroY, axesPaint)
        // The 0 label sits at 0.4 of the left margin, with its baseline half a text height below
        // the line so it is centred on it.
        canvas.drawText("0", (margin_left * 0.4).toFloat(), zeroY + textBounds.height() / 2, textPaint)

        // Vertical extent of the plot in data units
        val min_y_range: Double = if(max_y_power10_neg != null) -10.0.pow(max_y_power10_neg!!.toDouble()) else 0.0
        val max_y_range: Double = if(max_y_power10_pos != null) 10.0.pow(max_y_power10_pos!!.toDouble()) else 0.0

        if(logScaleX) {
            // Each decade gets a full-height line with a centred label near the bottom; ticks at
            // 2..9 times the previous decade rise 10 px from the bottom edge.
            for (exponent in min_x_power10!!..max_x_power10!!) {
                val bar_value = 10.0.pow(exponent.toDouble());

                if (exponent > min_x_power10!!) {
                    val val_less_decade = 10.0.pow(exponent.toDouble() - 1.0)
                    for (multiplier in 2..9) {
                        val y_val = multiplier * val_less_decade
                        val x = plotToScreenX(y_val, canvas.clipBounds)
                        val y = plotToScreenY(min_y_range, canvas.clipBounds)
                        canvas.drawLine(x, y - 10, x, y, minorLinePaint)
                    }
                }

                val x = plotToScreenX(bar_value, canvas.clipBounds)

                val min_y = plotToScreenY(min_y_range, canvas.clipBounds)
                val max_y = plotToScreenY(max_y_range, canvas.clipBounds)

                canvas.drawLine(x, min_y, x, max_y, axesPaint)
                drawPowerTen(exponent, x, canvas.clipBounds.height() - margin_bottom * 0.4f, false, true, canvas)
            }
        } else {
            // Same linear end as in plotToScreenX; one vertical line is drawn per unit step,
            // max_x_multiplier + 1 lines in all.
            val plotMax = max_x_multiplier * 10.0.pow((max_x_power10!!-1).toDouble())
            val textPaint = createTextPaint(canvas)
            var significantXValues = intArrayOf(0, max_x_multiplier)
            // Labels go at thirds when the multiplier divides by 3, else at halves when it is
            // even, else only at the ends: multiplier 4 labels 0, 2 and 4 units, 6 labels 0, 2, 4
            // and 6, and 5 labels only 0 and 5.
            if(max_x_multiplier % 3 == 0) {
                significantXValues = intArrayOf(0, max_x_multiplier/3, 2 * max_x_multiplier / 3, max_x_multiplier)
            } else if(max_x_multiplier % 2 == 0) {
                significantXValues = intArrayOf(0, max_x_multiplier/2, max_x_multiplier)
            }

            for(multp in 0..max_x_multiplier) {
                val value = multp.toDouble() * plotMax / max_x_multiplier

                val x = plotToScreenX(value, canvas.clipBounds)
                val topY = plotToScreenY(min_y_range, canvas.clipBounds)
                val bottomY = plotToScreenY(max_y_range, canvas.clipBounds)

                canvas.drawLine(x, topY, x, bottomY, axesPaint)
            }

            //Draw lables
            for(multp in significantXValues) {
                val value = multp.toDouble() * plotMax / max_x_multiplier

                val x = plotToScreenX(value, canvas.clipBounds)
                // Below 1 the labels keep as many decimals as the axis step needs
                val label = if(max_x_power10!! > 0) value.toInt().toString() else String.format("%.${1 - max_x_power10!!}f", value)

                // Example: x up to 0.04 gives power -1 and multiplier 4, so labels use %.2f and
                // read 0.00, 0.02 and 0.04; each is centred on its line by half the label width.
                canvas.drawText(label, x - textPaint.measureText(label) / 2, canvas.clipBounds.height() - margin_bottom * 0.2f, textPaint)
            }
        }
    }

    /**
     * Writes 10 with a raised exponent at (x, y), with the baseline 0.6 text heights below y so
     * the text centres on a grid line; center shifts it left by half its width, and minus puts a
     * minus sign just left of it.
     */
    private fun drawPowerTen(power : Int, x : Float, y : Float, minus : Boolean, center : Boolean, canvas: Canvas) {
        val textPaint = createTextPaint(canvas)

        val textBounds = Rect()
        textPaint.getTextBounds("10", 0, 2, textBounds)

        val textHalfWidth = textBounds.width() / 2
        val drawnX = if (center) x - textHalfWidth else x

        canvas.drawText("10", drawnX, y + textBounds.height() * 0.6f, textPaint)

        val minusBounds = Rect()
        textPaint.getTextBounds("−", 0, 1, minusBounds)

        if (minus) {
            val minusX = drawnX - minusBounds.width()
            canvas.drawText("−", minusX, y + textBounds.height() * 0.6f, textPaint)
        }

        // The exponent uses the smaller Medium text appearance; the paint is changed only after
        // the base and the sign are drawn, so those keep the Large size.
        val power_w = TextView(context)
        power_w.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium)
        textPaint.textSize = power_w.textSize
        textPaint.setTypeface(power_w.typeface)
        // Placed just past the 10 plus a small gap, and raised by a fifth of the text height.
        canvas.drawText(power.toString(), drawnX + textBounds.width() + minusBounds.width() * 0.2f, y - textBounds.height() * 0.2f, textPaint)
    }

    /**
     * Takes size and typeface from a TextView styled with the Large text appearance, in white and
     * left-aligned; each call returns a fresh paint, so callers may change it freely.
     */
    private fun createTextPaint(canvas : Canvas): Paint {
        val textPaint = Paint()
        val xAxisTxt = TextView(context)
        xAxisTxt.setTextAppearance(context, R.style.TextAppearance_AppCompat_Large)
        textPaint.color = Color.WHITE
        textPaint.textSize = xAxisTxt.textSize
        textPaint.setTypeface(xAxisTxt.getTypeface())
        textPaint.textAlign = Paint.Align.LEFT

        return textPaint
    }

    /**
     * The x title sits above the plot at the left margin; the y title goes in the right margin,
     * level with the bottom of the plot, and the right margin is sized to fit it.
     */
    private fun drawTitles(canvas : Canvas) {
        val textPaint = createTextPaint(canvas)
        canvas.drawText(xtitle, margin_left.toFloat(), margin_top * 0.8f, textPaint)

        val canvas_f = RectF(canvas.clipBounds)
        canvas.drawText(ytitle, canvas_f.width() - margin_right * 0.85f, canvas_f.height() - margin_bottom, textPaint)
    }

    /**
     * Joins consecutive samples in array order, so unsorted x gives crossing segments, then marks
     * each sample with a 6 px dot; with fewer than two samples the line loop does nothing.
     */
    private fun drawData(canvas : Canvas) {
        val dataPaint = Paint()
        dataPaint.style = Paint.Style.FILL_AND_STROKE
        dataPaint.strokeWidth = 4.0f
        dataPaint.color = Color.GREEN

        for (i in 0..xs!!.size - 2) {
            val x1 = plotToScreenX(xs!![i], canvas.clipBounds)
            val y1 = plotToScreenY(ys!![i], canvas.clipBounds)
            val x2 = plotToScreenX(xs!![i+1], canvas.clipBounds)
            val y2 = plotToScreenY(ys!![i+1], canvas.clipBounds)

            canvas.drawLine(x1, y1, x2, y2, dataPaint)
        }

        for (i in xs!!.indices) {
            val x = plotToScreenX(xs!![i], canvas.clipBounds)
            val y = plotToScreenY(ys!![i], canvas.clipBounds)

            canvas.drawCircle(x, y, 6.0f, dataPaint)
        }
    }

    /**
     * Order matters: the margins are set here before drawGrid, drawData and drawTitles, which all
     * map through them.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Initialize drawing variables
        val background = Paint()

        val canvas_f = RectF(canvas.clipBounds)

        // Fill in background with black
        background.color = Color.BLACK
        background.style = Paint.Style.FILL
        canvas.drawRect(canvas_f, background)

        // Estimate text sizes
        val textPaint = createTextPaint(canvas)

        // Margins
        val yWSpace = 1.5f * (textPaint.descent() - textPaint.ascent())
        // The left margin fits a sample tick label with a minus sign and a two-character exponent,
        // plus 10 %.
        val yTickWSpace = textPaint.measureText("−10−3")
        val yTitleWSpace = textPaint.measureText(ytitle)

        val width = canvas.width / 2
        val height = canvas.height / 2

        val labelHeigth = textPaint.descent() - textPaint.ascent();
        // Calculate origin of plot
        margin_top = (yWSpace * 1.2).toInt();
        // Top and bottom margins are each 1.8 text line heights.
        margin_bottom = margin_top
        margin_left = (yTickWSpace * 1.1).toInt()
        // The right margin is 1.4 times the width of the y title.
        margin_right = (yTitleWSpace * 1.4).toInt()

        // Draw the grid
        drawGrid(canvas)

        // Draw data
        drawData(canvas)

        // Titles
        drawTitles(canvas)
    }
}
