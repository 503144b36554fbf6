/*
 * Draws five stacked sine curves across the view and redraws them continuously, with their height
 * following the latest value passed to updateAmplitude. Sizes are read from the canvas on the
 * first draw. Each frame then builds one path per line, and lines with higher indices are fainter,
 * thinner and smaller, with the last ones inverted.
 */
package com.draralin.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.draralin.R
import com.draralin.util.DisplayUtils
import com.draralin.ui.getColorCompat
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

class WaveView : View {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Public, so assigning it directly skips the 0.01 floor and leaves the phase unchanged.
     */
    var currentAmplitude = 1f

    private var initialized = false
    private var centerY = 0
    private var width = 0
    private var halfWidth = 0

    private var phase = 0f
    private var maxAmplitude = 0f

    private val frequency = 0.7f
    private val minAmplitude = 0.01f
    private val range = 0 until 5
    private val phaseShift = -0.15f
    private val step = 5f
    private val firstStrokeWidth = 6f
    private val strokeWidth = 3f

    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = getColorCompat(R.color.colorPrimary, context)
    }
    private val path = Path()

    /**
     * The wave only shifts sideways when new amplitudes arrive, since phase changes nowhere else;
     * each call moves it back by 0.15 radians.
     */
    fun updateAmplitude(amplitude: Float) {
        currentAmplitude = max(amplitude, minAmplitude)
        phase += phaseShift
    }

    companion object {
        private const val TWO_PI = Math.PI * 2
        private const val RELATIVE_AMPLITUDE_FACTOR = 1.5f
        private const val HALF_FACTOR = 0.5f
        private const val FULL_ALPHA = 255
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!initialized) {
            setupVariables(canvas)
        }
        for (i in range) {
            // Each line gets its own path, drawn with its own stroke and alpha.
            path.reset()
            val position = 1f - ((i).toFloat() / (range.endInclusive).toFloat())
            val alpha = (min(1f, (1f / 3f + (position / 3f * 2f))) * FULL_ALPHA).toInt()
            val strokeWidth = if (i == 0) firstStrokeWidth else this.strokeWidth
            val realFactor = (position * RELATIVE_AMPLITUDE_FACTOR) - HALF_FACTOR
            val amplitudeFactor = currentAmplitude * realFactor
            paint.alpha = alpha
            paint.strokeWidth = strokeWidth
            var x = 0f
            // Steps 5 px at a time and runs one step past the width, so the path reaches the right
            // edge.
            while (x < width + step) {
                // Parabolic envelope: full amplitude in the middle, fading towards both edges
                val scaling = -(1f / halfWidth * (x - halfWidth)).toDouble().pow(2.0) + 1
                // 0.7 of a sine period spans the full width, offset by phase.
                val y =
                    (scaling * maxAmplitude * amplitudeFactor * sin(TWO_PI * (x / width) * frequency + phase) + centerY).toFloat()
                // The first point only moves the pen, so each line starts fresh instead of joining
                // the previous one.
                if (x == 0f) {
                    path.moveTo(x, y)
                } else {
                    path.lineTo(x, y)
                }
                x += step
            }
            canvas.drawPath(path, paint)
        }
        // Requests another frame straight away, so the animation keeps running as long as the view
        // is drawn.
        invalidate()
    }

    /**
     * Runs only once, so later size changes do not update these values.
     */
    private fun setupVariables(canvas: Canvas) {
        initialized = true
        centerY = canvas.height / 2
        width = canvas.width
        halfWidth = canvas.width / 2
        val maxPadding = DisplayUtils.dpToPx(context, 50f).toFloat()
        // At amplitude 1, the tallest line peaks 50 dp from the top and bottom edges.
        maxAmplitude = centerY - maxPadding
    }
}
