/*
 * Turns touch exploration into spoken focus for the views under this helper's parent. On each draw
 * it collects the clickable or described views in that parent as screen rectangles. While one
 * finger drags, the target under the finger becomes the focused view, and the device plays a
 * haptic tick and sends the view's content description to the speech output. A second finger
 * pauses tracking until it lifts, and focus only moves once the finger leaves the touch slop
 * around the last focus point.
 */
package com.torlatro.sdk.feature.tipping.ui.utils

import accessibility2.DoubleTapListener
import accessibility.HitTarget
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import context.factory.KeyTag
import context.factory.Keys
import kotlin.math.abs
import app.cardpayment2.SpeechOutput
import com.torlatro.sdk.feature.cardreader.models.view.AccessibilityHelperView

internal class SeeingImpairedHelperView : AccessibilityHelperView {
    // Resolved from the dependency container on first use
    private val announcer: SpeechOutput by lazy { Keys.INSTANCE.resolve(KeyTag(SpeechOutput::class.java), null) }

    /**
     * Created in setupGestures, which both constructors call, so it exists before any touch event
     * arrives; it receives every event ahead of the action switch in onTouchEvent.
     */
    private lateinit var gestureDetector: GestureDetector
    private val gestureListener = DoubleTapListener(this)
    /**
     * Screen-space rectangles in depth-first order of the parent's tree, rebuilt on every onDraw;
     * updateFocus takes the first visible match, so an earlier-collected target wins where
     * rectangles overlap.
     */
    private val hitTargets = mutableListOf<HitTarget>()
    /**
     * Reads and writes the superclass's clickTarget, so the focus chosen here is what that field
     * holds.
     */
    private var focusedView: View? get() = clickTarget; set(value) { clickTarget = value }
    /**
     * True while exactly one finger is down, and only then do moves change focus.
     */
    private var dragging = false
    private var touchSlop = 0
    /**
     * Raw screen coordinates of the last focus anchor, in the same space as the rectangles from
     * getLocationOnScreen.
     */
    private var downX = 0f
    private var downY = 0f

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupGestures(context)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
    ) : super(context, attrs, defStyleAttr) {
        setupGestures(context)
    }

    // Records the view as a hit target if it is clickable or has a content description
    private fun collectTarget(view: View): Boolean {
        return when {
            view === this -> false
            view.isClickable -> true
            view.contentDescription.isNullOrEmpty() -> false
            else -> true
        }.also { clickable ->
            if (clickable) {
                val xy = IntArray(2)
                view.getLocationOnScreen(xy)
                // Compares the screen top with this helper's own y property, since the local y is
                // declared below; a view above it is not recorded, and the non-local return makes
                // the result false, so its children are scanned instead.
                if (xy[1] < y) {
                    return false
                }
                val x = xy[0].toFloat()
                val y = xy[1].toFloat()
                val rect = RectF(x, y, x + view.width, y + view.height)
                val hitTarget = HitTarget(view = view, rect = rect)
                hitTargets.add(hitTarget)
            }
        }
    }

    /**
     * Children of a recorded view are skipped, so controls nested inside a clickable container
     * never become separate targets.
     */
    private fun collectTargets(view: View) {
        if (!collectTarget(view) && view is ViewGroup) {
            (0 until view.childCount).forEach { index ->
                collectTargets(view.getChildAt(index))
            }
        }
    }

    private fun setupGestures(context: Context) {
        gestureDetector = GestureDetector(context, gestureListener)
        gestureDetector.setIsLongpressEnabled(false)
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    private fun handleDown(event: MotionEvent): Boolean {
        dragging = true
        downX = event.rawX
        downY = event.rawY
        // downX and downY were just set to this point, so updateFocus gets past its slop test here
        // only when touchSlop is 0; otherwise focus first changes on a later move.
        updateFocus(event.rawX, event.rawY)
        return true
    }

    private fun handleMove(event: MotionEvent): Boolean {
        if (dragging) {
            updateFocus(event.rawX, event.rawY)
        }
        return false
    }

    private fun handleSecondPointerDown(event: MotionEvent): Boolean {
        // A second finger landing stops focus tracking.
        if (event.pointerCount > 1) {
            dragging = false
        }
        return false
    }

    private fun handleSecondPointerUp(event: MotionEvent): Boolean {
        // The count still includes the lifting pointer, so 2 means one finger remains and dragging
        // resumes; lifting one of three fingers leaves it off.
        if (event.pointerCount == 2) {
            dragging = true
        }
        return false
    }

    private fun handleUp(): Boolean {
        dragging = false
        return false
    }

    private fun updateFocus(
        x: Float,
        y: Float,
    ) {
        // Ignore movements within the touch slop of the last focus point
        val dx = abs(downX - x)
        val dy = abs(downY - y)
        // Example: touchSlop 8 and anchor (100,100), so a move to (105,103) is ignored and a move
        // to (110,100) goes on.
        if (dx < touchSlop && dy < touchSlop) {
            return
        }

        val hitTarget =
            hitTargets.firstOrNull { hitTarget ->
                hitTarget.rect.contains(x, y) && hitTarget.view.visibility == VISIBLE
            }

        if (hitTarget?.view == null) {
            // The anchor is left unchanged, so the finger must again leave the slop around the
            // last focus point before a target can be picked up.
            focusedView = null
        } else if (hitTarget.view != focusedView) {
            focusedView = hitTarget.view
            // The anchor moves only when focus changes to a different view.
            downX = x
            downY = y
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // These flags play the tick even when haptics are off in the system or view
                // settings.
                performHapticFeedback(
                    HapticFeedbackConstants.CONTEXT_CLICK,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING or HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING,
                )
            }
            when {
                hitTarget.view.contentDescription.isNullOrEmpty() -> false
                else -> true
            }.let { canSpeak ->
                if (canSpeak) {
                    // A view without an id passes View.NO_ID, which is -1.
                    val id = hitTarget.view.id.toLong()
                    announce(id, hitTarget.view.contentDescription.toString())
                }
            }
        }
    }

    fun announce(
        id: Long,
        text: String,
    ) {
        announcer.speak(id = id, text = text)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Throws unless the view is attached under a ViewGroup. Each draw rebuilds hitTargets from
        // that parent's targets.
        val root = parent as ViewGroup
        hitTargets.clear()
        collectTargets(root)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }
        gestureDetector.onTouchEvent(event)
        return when (event.actionMasked) {
            // Returning true only on ACTION_DOWN makes the framework deliver the rest of the
            // gesture to this view.
            MotionEvent.ACTION_DOWN -> handleDown(event)
            MotionEvent.ACTION_UP -> handleUp()
            MotionEvent.ACTION_MOVE -> handleMove(event)
            MotionEvent.ACTION_POINTER_DOWN -> handleSecondPointerDown(event)
            MotionEvent.ACTION_POINTER_UP -> handleSecondPointerUp(event)
            else -> false
        }
    }
}
