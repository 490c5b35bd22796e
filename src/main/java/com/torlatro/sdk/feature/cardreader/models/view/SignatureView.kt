package com.torlatro.sdk.feature.cardreader.models.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import app.cardpayment.CardRecordGroups
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

@SuppressLint("ClickableViewAccessibility")
class SignatureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    interface BooleanListener {
        fun onStateChanged(newValue: Boolean)
    }

    /**
     * The listener gets the below-minimum state each time a finished stroke is added or a
     * non-empty list is cleared.
     */
    private val curves = NotifyingList<List<Triple<Int, Int, Long>>> { listener?.onStateChanged(isInkBelowMinimum()) }
    private val points = mutableListOf<Triple<Int, Int, Long>>()

    // Utility class to manage the state used for the drawing of strokes.
    private val strokeTracker = StrokeTracker()

    private var listener: BooleanListener? = null

    /**
     * Touch slop is divided by density. For example, 24 px at density 3 gives 8, which addPoint
     * compares with raw event-coordinate distances.
     */
    private val minDistance = ViewConfiguration.get(getContext()).scaledTouchSlop / context.resources.displayMetrics.density

    private val penColor: Int by lazy { obtainAccentColor() }

    private val paint: Paint = Paint().apply {
        flags = Paint.ANTI_ALIAS_FLAG
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true
        color = penColor
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 3.0f
    }

    private val strokeCanvas = BitmapCanvas()

    private fun addPoint(x: Float, y: Float, timestamp: Long) {
        points.lastOrNull()?.let {
            val distance: Double = sqrt(((x - it.first) * (x - it.first) + (y - it.second) * (y - it.second)).toDouble())
            // A point within minDistance of the last kept point is dropped. The first point of a
            // stroke is always kept, and coordinates are truncated to Int.
            if (distance > minDistance) {
                points.add(Triple(x.toInt(), y.toInt(), timestamp))
            }
        } ?: points.add(Triple(x.toInt(), y.toInt(), timestamp))
    }

    internal class NotifyingList<T>(private val onChange: () -> Unit) {
        val items = mutableListOf<T>()
            get() = field

        fun addItem(item: T) {
            val cnt = items.count() // asserting the list is actually changed and the callback won't be sent when nothing is changed
            items += item
            // items += item always grows the list, so every add notifies. Clearing notifies only
            // if the list was non-empty.
            if (cnt != items.count()) {
                onChange()
            }
        }

        fun clearItems() {
            val cnt = items.count() // asserting the list is actually changed and the callback won't be sent when nothing is changed
            items.clear()
            if (cnt != items.count()) {
                onChange()
            }
        }
    }

    private class BitmapCanvas {
        // Bitmap to which all drawing takes place before finally rendering on the View.
        private var bitmap: Bitmap? = null

        // Canvas tied to the bitmap to handle all the calls by the point by point drawing logic.
        private var canvas: Canvas? = null

        var inkCount = 0

        fun reset() {
            inkCount = 0
            bitmap?.eraseColor(Color.TRANSPARENT)
        }

        fun resize(newWidth: Int, newHeight: Int) {
            bitmap?.let {
                // The bitmap is replaced when either dimension differs. At the same size it is
                // kept and erased.
                if (it.width != newWidth || it.height != newHeight) {
                    // A dimension has changed. Throw away the old bitmap.
                    release()
                } else {
                    // Both dimensions are unchanged, so the bitmap is kept.
                    if (it.width == newWidth && it.height == newHeight) {
                        it.eraseColor(Color.TRANSPARENT)
                    }
                    return
                }
            }
            // createBitmap throws for non-positive sizes; onSizeChanged filters those out first.
            bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888) ?: throw IllegalStateException()
            canvas = Canvas(bitmap ?: throw IllegalStateException())
        }

        /**
         * Coordinates are floored before measuring, and the result is truncated. For example,
         * (0.9,0) to (3.2,4.7) counts as 5.
         */
        private fun distanceBetween(start: StrokeDot, end: StrokeDot): Int {
            val startX = floor(start.posX.toDouble())
            val endX = floor(end.posX.toDouble())
            val startY = floor(start.posY.toDouble())
            val endY = floor(end.posY.toDouble())

            val a = abs(startY - endY)
            val b = abs(startX - endX)
            return hypot(a, b).toInt()
        }

        fun drawTo(canvas: Canvas, left: Float, top: Float, paint: Paint) {
            bitmap?.also { canvas.drawBitmap(it, left, top, paint) }
        }

        fun drawPoints(dots: List<StrokeDot>, paint: Paint) {
            // With no canvas (before the first resize or after release), nothing is drawn and
            // inkCount stays unchanged.
            canvas?.let { offscreen ->
                inkCount += dots.asSequence().map {
                    paint.strokeWidth = it.strokeWidth
                    offscreen.drawPoint(it.posX, it.posY, paint)
                    it
                }.zipWithNext { start, end ->
                    distanceBetween(start, end)
                }.sum()
            }
        }

        fun getWidth(): Int = bitmap?.width ?: 0
        fun getWidthSafe(): Int = bitmap?.width ?: 0
        fun isReady(): Boolean = canvas != null && bitmap?.isRecycled == false

        fun release() {
            bitmap?.recycle()
            bitmap = null
            canvas = null
        }

        internal class StrokeDot(val posX: Float, val posY: Float, val strokeWidth: Float)
    }

    private class StrokeTracker {
        // Smoothed pen velocity and the last pen width, carried over from one curve to the next.
        private var currentWidth = 3.0f
        private var previousWidth = 3.0f

        // Different points in the lifecycle of drawing.
        private var startPoint: Point? = null
        private var currentPoint: Point? = null

        // Keeping the point before the current one in memory. Together they are the basis for
        // Bezier curve building.
        private var previousPoint1: Point? = null

        /**
         * Start tracking a stroke
         */
        fun start(x: Float, y: Float, timestamp: Long) {
            Point(x, y, timestamp).also {
                startPoint = it
                currentPoint = it
            }
        }

        /**
         * Given a new point, this method will attempt to draw a bezier curve onto the provided
         * canvas based on this point and the points that came before it.
         */
        fun extend(x: Float, y: Float, timestamp: Long, canvas: BitmapCanvas, paint: Paint) {
            val newPoint = Point(x, y, timestamp)
            val previous1 = previousPoint1
            val current = currentPoint
            val start = startPoint
            // The first extend() after start() only shifts points. A curve is drawn only from the
            // second extend() on, so a tap leaves no ink in the bitmap.
            if (previous1 != null && current != null && start != null) {
                val curve = BezierCurve(newPoint, current, previous1, System.currentTimeMillis())
                // velocityTo returns -1 when both timestamps are equal; the last smoothed value is
                // then reused.
                val velocity = newPoint.velocityTo(previous1).takeIf { velocity -> velocity >= 0 } ?: currentWidth
                // Each new velocity gets half the weight, averaged with the previous smoothed
                // value.
                val smoothedVelocity = (0.5 * velocity + 0.5 * currentWidth).toFloat()

                // Both getters return the bitmap width, so the area used is width × width. For
                // example, width 500 gives 250000, which is not above the Large threshold, so
                // Medium is used.
                val newWidth = PenSize.selector.selectForArea(canvas.getWidthSafe(), canvas.getWidth()).widthFor(
                    smoothedVelocity
                )
                val widthDelta = newWidth - previousWidth

                val strokeLength = 2 * curve.velocity
                // curve.velocity is in px per ms. For example, 1.5 gives strokeLength 3 and
                // sampleCount 60, so 61 dots are drawn. The -1 no-time value still gives 40.
                val sampleCount = max(1.0f, abs(strokeLength)) * 20

                // Draw the bezier curve on a bitmap based on pen velocity and size.
                val samples = (0..sampleCount.toInt()).asSequence().map { i ->
                    val t = i / sampleCount
                    // Width goes from newWidth at t = 0 to newWidth + widthDelta at t = 1,
                    // changing mostly near the end of the curve.
                    val widthInterpolation = t.pow(3)
                    val bx = curve.control1.x
                    val cx = curve.control2.x
                    val by = curve.control1.y
                    val cy = curve.control2.y

                    BitmapCanvas.StrokeDot(
                        posX = start.x * (1 - t).pow(3) + bx * 3.0f * (1 - t).pow(2) * t + cx * 3.0f * (1 - t) * t.pow(2) + curve.midPoint.x * t.pow(3),
                        posY = start.y * (1 - t).pow(3) + by * 3.0f * (1 - t).pow(2) * t + cy * 3.0f * (1 - t) * t.pow(2) + curve.midPoint.y * t.pow(3),
                        strokeWidth = widthDelta * widthInterpolation + newWidth
                    )
                }.toList()
                canvas.drawPoints(samples, paint)

                previousWidth = newWidth
                currentWidth = smoothedVelocity
                // The next curve starts where this one ended, so consecutive segments join without
                // gaps.
                startPoint = curve.midPoint
            }
            previousPoint1 = current
            currentPoint = newPoint
        }

        /**
         * End a stroke
         */
        fun reset() {
            currentPoint = null
            previousPoint1 = null
            startPoint = null
            currentWidth = 3.0f
            previousWidth = 3.0f
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        if (w <= 0 || h <= 0) {
            return
        }

        strokeCanvas.resize(w, h)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.also {
            // In edit mode the bitmap is never drawn.
            if (!isInEditMode && strokeCanvas.isReady()) {
                strokeCanvas.drawTo(it, 0f, 0f, paint)
            }
        }
    }

    internal data class Point(val x: Float, val y: Float, val timestamp: Long) {
        override fun toString() = "Point(x=$x, y=$y, timestamp=$timestamp)"

        /**
         * Computes the control point needed to draw a bezier curve between this point and a
         * provided point (usually an older point in a stroke)
         */
        fun firstControlPoint(previous: Point, timestamp: Long) = Point(
            x * (2f / 3) + previous.x * (1f / 3),
            y * (2f / 3) + previous.y * (1f / 3),
            timestamp
        )

        /**
         * Computes the control point needed to draw a bezier curve between this point and a
         * provided point (usually an older point in a stroke)
         */
        fun secondControlPoint(previous: Point, timestamp: Long) = Point(
            x * (1f / 3) + previous.x * (2f / 3),
            y * (1f / 3) + previous.y * (2f / 3),
            timestamp
        )

        /**
         * Computes the midpoint needed to draw a bezier curve between this point and a
         * provided point (usually an older point in a stroke)
         */
        fun midPoint(other: Point, timestamp: Long) = Point(
            x * 0.5f + other.x * 0.5f,
            y * 0.5f + other.y * 0.5f,
            timestamp
        )

        fun distanceTo(from: Point) = sqrt(
            ((x - from.x) * (x - from.x)) + ((y - from.y) * (y - from.y))
        )

        /**
         * The result is in pixels per millisecond. -1 signals that no time has passed.
         */
        fun velocityTo(from: Point) = if (0L != (timestamp - from.timestamp)) {
            distanceTo(from) / (timestamp - from.timestamp)
        } else {
            -1f
        }
    }

    // data class to temporarily hold results of a Bezier curve computation.
    private data class BezierCurve(
        val bn: Point,
        val bnMinus1: Point,
        val bnMinus2: Point,
        val timestamp: Long
    ) {
        val prevBn = bnMinus1
        val prevBnMinus1 = bnMinus2
        val control1 = bnMinus1.firstControlPoint(bnMinus2, timestamp)
        val control2 = bnMinus1.secondControlPoint(bnMinus2, timestamp)
        val bnCopy = bnMinus1
        val nextBn = bn
        val nextControl1 = bnMinus1.firstControlPoint(bn, timestamp)
        /**
         * The curve ends halfway between control2 and nextControl1. With previous (0,0), current
         * (3,0) and new (6,0), control2 is (1,0), nextControl1 is (4,0) and midPoint is (2.5,0).
         */
        val midPoint = control2.midPoint(nextControl1, timestamp)
        val velocity = bn.velocityTo(bnMinus1)
    }

    private fun checkMainThread() {
        // check() throws IllegalStateException when called off the main thread.
        check(Looper.getMainLooper().thread === Thread.currentThread()) { "Must be called from main thread" }
    }

    /**
     * The threshold is 5 dp in pixels of ink length. At density 2, fewer than 10 counted pixels
     * means below minimum.
     */
    private fun isInkBelowMinimum(): Boolean = strokeCanvas.inkCount < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics)

    fun clearSignature() {
        checkMainThread()
        strokeCanvas.reset()
        curves.clearItems()
        points.clear()
        invalidate()
    }

    /**
     * Only strokes finished by ACTION_UP or ACTION_CANCEL are included; a stroke in progress is
     * left out.
     */
    fun getSignature(): CardRecordGroups {
        checkMainThread()
        return CardRecordGroups(curves.items.toList())
    }

    fun setListener(callback: (Boolean) -> Unit) {
        checkMainThread()
        object : BooleanListener {
            // The listener registers itself and immediately reports the current state, replacing
            // any earlier listener.
            init {
                listener = this
                onStateChanged(isInkBelowMinimum())
            }

            override fun onStateChanged(newValue: Boolean) =
                callback(newValue)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A view reattached at its old size gets no onSizeChanged, so the bitmap released at
        // detach is made again here.
        if (width > 0 && height > 0) {
            strokeCanvas.resize(width, height)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // After release, drawing and ink counting stay off until the view is attached again or
        // onSizeChanged creates a new bitmap.
        strokeCanvas.release()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!isEnabled || event == null) {
            return super.onTouchEvent(event)
        }
        var shouldInvalidate = false
        // This compares the raw action, not the masked action. Other actions change nothing
        // but are still consumed.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Initiate the tracker with the point where the stroke started.
                addPoint(event.x, event.y, event.eventTime)
                strokeTracker.start(event.x, event.y, event.eventTime)
                shouldInvalidate = true
            }
            MotionEvent.ACTION_MOVE -> {
                with(event) {
                    // Batched historical samples are fed oldest first, before the current
                    // position, so the stroke keeps its time order.
                    for (index in 0 until historySize) {
                        addPoint(getHistoricalX(index), getHistoricalY(index), getHistoricalEventTime(index))
                        strokeTracker.extend(
                            getHistoricalX(index),
                            getHistoricalY(index),
                            getHistoricalEventTime(index),
                            strokeCanvas,
                            paint
                        )
                    }
                }
                addPoint(event.x, event.y, event.eventTime)
                strokeTracker.extend(event.x, event.y, event.eventTime, strokeCanvas, paint)
                shouldInvalidate = true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Reset the tracker whenever the stroke ends. A cancelled stroke is kept as drawn.
                addPoint(event.x, event.y, event.eventTime)
                // The finished stroke is stored as a copy, which notifies the listener before the
                // point buffer is cleared.
                curves.addItem(points.toList())
                points.clear()
                strokeTracker.reset()
                shouldInvalidate = true
            }
        }
        if (shouldInvalidate) invalidate()

        // Every event on an enabled view is consumed so the rest of the gesture keeps arriving.
        return true
    }

    private fun obtainColorAttribute(@AttrRes attrRes: Int, fallback: Int): Int {
        val attr = context.obtainStyledAttributes(intArrayOf(attrRes))
        try {
            return attr.getColor(0, fallback)
        } finally {
            attr.recycle()
        }
    }

    private fun obtainAccentColor(): Int {
        val defaultColor = 0xFF2265A9.toInt()

        // The order is primary, then accent, then the default colour. Each is kept only if it
        // contrasts enough with white.
        return obtainColorAttribute(
            android.R.attr.colorPrimary,
            defaultColor
        ).takeIf { isContrastingWithBackground(it) }
            ?: obtainColorAttribute(android.R.attr.colorAccent, defaultColor).takeIf { isContrastingWithBackground(it) }
            ?: defaultColor
    }

    private fun isContrastingWithBackground(@ColorInt color: Int): Boolean {
        // Contrast is measured against white, not against the view's actual background.
        val contrastWithWhite = ColorUtils.calculateContrast(color, 0xFFFFFFFF.toInt())
        return contrastWithWhite > 1.5
    }

    private enum class PenSize(
        // Divisor applied to the pen velocity before the width is calculated.
        val velocityScale: Float,
        // Maximum line thickness.
        val maxWidth: Float,
        // Minimum line thickness.
        val minWidth: Float,
        // The minimum area a bitmap needs to have to consider this stroke size.
        val areaThreshold: Float
    ) {
        // The pen sizes, from smallest to largest.
        Small(0.10f, 4.0f, 1.0f, 0.0f),
        Medium(0.20f, 5.0f, 2.0f, 95000.0f),
        Large(1.30f, 8.0f, 2.0f, 250000.0f),
        Xlarge(2.80f, 11.0f, 3.0f, 600000.0f);

        /**
         * This helper function selects the pen size based on the area of the backing bitmap.
         */
        internal class PenSizeSelector {
            fun selectForArea(width: Int, height: Int): PenSize {
                val values = values()
                return if (values.isNotEmpty()) {
                    var acumulator = values.first()
                    for (i in 1..values.lastIndex) {
                        // This picks the last size whose threshold is strictly exceeded, which
                        // relies on thresholds rising in declaration order. Small is the default
                        // and is never compared.
                        if (width * height > values[i].areaThreshold) {
                            acumulator = values[i]
                        }
                    }
                    acumulator
                } else {
                    throw UnsupportedOperationException("Empty array can't be reduced.")
                }
            }
        }

        /**
         * Calculates the curve width based on the velocity of the pen and the available pen sized.
         */
        fun widthFor(velocity: Float): Float {
            // This calculates the thickness of the lines drawn by the pen based on the velocity.
            // Fast swipes produce thinner lines.
            return (
                if (velocity == 0f) {
                    // A zero velocity gives the thickest line and avoids dividing by zero below.
                    maxWidth
                } else {
                    val tmpVelocity = (velocity / velocityScale).toDouble()

                    // The first part equals 2·sqrt(8 / v). For Small at velocity 0.5, v is 5,
                    // giving 2.53 − 1 = 1.53 before clamping to [1, 4].
                    sqrt(8 * tmpVelocity / tmpVelocity.pow(2.0)) * 2 - (tmpVelocity / 5f).pow(9.0)
                }
                ).toFloat().coerceIn(minWidth, maxWidth)
        }

        companion object {
            val selector = PenSizeSelector()
        }
    }
}
