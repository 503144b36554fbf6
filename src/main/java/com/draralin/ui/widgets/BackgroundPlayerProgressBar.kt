/*
 * Draws a progress bar: a rounded rectangle in the background colour, with a plain rectangle in
 * the progress colour that grows from the left edge. Each frame is painted on an offscreen bitmap.
 * A corner mask is then drawn onto that bitmap with a CLEAR transfer mode, and the result is
 * copied to the view's canvas. Colours and corner radius come from styled attributes or from the
 * setters. setProgress stores a fraction and schedules a redraw.
 */
package com.draralin.ui.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.draralin.R.styleable as Styleables

class BackgroundPlayerProgressBar : View {

    companion object {
        private const val DEFAULT_ROUND = 50
        private const val DEFAULT_BACKGROUND_COLOR = "#000000"
        private const val DEFAULT_PROGRESS_COLOR = "#aa000000"
    }

    /**
     * The two rectangles, the offscreen bitmap, its canvas and the mask are created on the first
     * onDraw from that canvas's size, and are reused on every later draw.
     */
    private var backgroundRect: RectF? = null
    private var progressRect: RectF? = null
    private var bitmap: Bitmap? = null
    private var bitmapCanvas: Canvas? = null
    private var maskBitmap: Bitmap? = null
    private var round = 0
    /**
     * Fraction of the width covered by the fill: onDraw multiplies it by the width, so 0 draws no
     * fill and 1 fills the whole bar.
     */
    private var progress = 0f

    constructor(context: Context) : super(context) {
        initPaints(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPaints(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initPaints(attrs)
    }


    private val backgroundPaint = Paint()
    private val progressPaint = Paint()
    private val maskPaint = Paint()
    private var outputPaint = Paint()
    /**
     * The paints get these start values when the view is built without an AttributeSet; with
     * attributes, any attribute that is missing falls back to the companion defaults instead.
     */
    private var backgroundColor = Color.RED
    private var progressColor = Color.BLUE

    private fun initPaints(attrs: AttributeSet?) {
        backgroundPaint.isAntiAlias = true
        backgroundPaint.color = backgroundColor

        progressPaint.isAntiAlias = true
        progressPaint.color = progressColor

        maskPaint.isAntiAlias = true
        maskPaint.isFilterBitmap = true
        // With CLEAR, drawing the mask writes transparent pixels into the offscreen bitmap rather
        // than adding colour.
        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

        outputPaint = Paint()
        setUpProperties(attrs)
    }

    fun setUpProperties(attrs: AttributeSet?) {
        attrs?.let {
            // The typed array is recycled only after all three values have been read and applied.
            val a = context.obtainStyledAttributes(attrs, Styleables.BackgroundPlayerProgressBar)
            val round = a.getInt(Styleables.BackgroundPlayerProgressBar_bppbRound, DEFAULT_ROUND)
            val backgroundColor = a.getColor(Styleables.BackgroundPlayerProgressBar_bppbBackgroundColor, Color.parseColor(DEFAULT_BACKGROUND_COLOR))
            val progressColor = a.getColor(Styleables.BackgroundPlayerProgressBar_bppbProgressColor, Color.parseColor(DEFAULT_PROGRESS_COLOR))
            setRound(round)
            setBackgroundPaintColor(backgroundColor)
            setProgressPaintColor(progressColor)
            a.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = canvas.width
        val height = canvas.height

        if (backgroundRect == null) backgroundRect = RectF(0F, 0F, width.toFloat(), height.toFloat())
        if (progressRect == null) progressRect = RectF(0F, 0F, 0F, height.toFloat())

        if (bitmap == null) bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        if (bitmapCanvas == null) bitmapCanvas = Canvas(bitmap!!)
        if (maskBitmap == null) maskBitmap = createMask(width, height, round)
        // Only the right edge moves: a width of 400 with progress 0.25 puts it at 100.
        progressRect?.right = width * progress
        // The order is background, then fill, then mask, so the mask is applied on top of both
        // layers.
        bitmapCanvas?.drawRoundRect(backgroundRect!!, round.toFloat(), round.toFloat(), backgroundPaint)
        bitmapCanvas?.drawRect(progressRect!!, progressPaint)
        bitmapCanvas?.drawBitmap(maskBitmap!!, 0F, 0F, maskPaint)
        canvas.drawBitmap(bitmap!!, 0F, 0F, outputPaint)
    }

    /**
     * Builds an alpha-only bitmap that is opaque everywhere except inside the rounded rectangle of
     * the given radius, which the CLEAR draw empties, so only the four corners stay covered.
     */
    private fun createMask(width: Int, height: Int, round: Int): Bitmap {
        val mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8)
        val maskCanvas = Canvas(mask)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }
        maskCanvas.drawRect(0F, 0F, width.toFloat(), height.toFloat(), paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        maskCanvas.drawRoundRect(RectF(0F, 0F, width.toFloat(), height.toFloat()), round.toFloat(), round.toFloat(), paint)
        return mask
    }

    fun setBackgroundPaintColor(backgroundColor: Int) {
        this.backgroundColor = backgroundColor
        backgroundPaint.color = this.backgroundColor
    }

    fun setProgressPaintColor(progressColor: Int) {
        this.progressColor = progressColor
        progressPaint.color = this.progressColor
    }

    fun setRound(round: Int) {
        this.round = round
    }

    fun setProgress(progress: Float) {
        this.progress = progress
        invalidate()
    }
}
