/*
 * Acts as a bottom sheet frame, with two slots for content: a scroll view and a plain container.
 * While the sheet slides, the drag indicator and shadow fade, and while the content scrolls, the
 * divider cross-fades with its shadow. A toggle button switches between expanded and collapsed.
 * The BottomSheetBehavior is looked up only in onAttachedToWindow, so the view must sit in a
 * CoordinatorLayout with that behavior, and the toggle must not be used before attachment.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.torlatro.sdk.feature.qrc.ui.observer.LifecycleObserverExtKt
import qrcresources.DimenIds
import qrcresources.InfoLayoutIds
import qrcresources.InfoViewIds
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ActivationBottomSheetView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var listener: Listener? = null
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>
    private val bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            private val interpolator = androidx.interpolator.view.animation.FastOutSlowInInterpolator()
            // Only a transition into STATE_EXPANDED reaches the listener.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Other states do not notify.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    listener?.onExpanded()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // slideOffset 1 (expanded) gives 0, so the indicator and shadow vanish. 0
                // (collapsed) gives 1, fully shown, and 0.5 gives 0.5 before easing. Negative
                // offsets toward hidden clamp to 1.
                val factor = max(0f, min(1f, abs(1 - slideOffset)))
                val fadeAlpha = interpolator.getInterpolation(factor)
                bottomSheetDragIndicator.alpha = fadeAlpha
                bottomSheetShadow.alpha = fadeAlpha
            }
        }
    private val scrollCallback: NestedScrollView.OnScrollChangeListener =
        object : NestedScrollView.OnScrollChangeListener {
            private val interpolator = androidx.interpolator.view.animation.FastOutSlowInInterpolator()
            // 40 dp in pixels from the system density, for example 80 px at density 2.0.
            private val cap =
                (40 * Resources.getSystem().displayMetrics.density).toInt()

            override fun onScrollChange(
                v: NestedScrollView,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                // With cap 80, scrollY 40 gives t 0.5. From 80 px on, the divider shadow is fully
                // shown and the divider fully hidden.
                val t = max(0f, min(1f, abs(scrollY.toFloat() / cap)))
                val f = interpolator.getInterpolation(t)
                bottomSheetDividerShadow.alpha = f
                bottomSheetDivider.alpha = 1.0f - f
            }
        }
    private lateinit var contentContainer: ViewGroup
    private lateinit var bottomSheetShadow: View
    private lateinit var bottomSheetDivider: View
    private lateinit var bottomSheetDividerShadow: View
    private lateinit var bottomSheetDragIndicator: View
    private lateinit var bottomSheetHandle: View
    private lateinit var toggleButton: View
    private lateinit var scrollView: NestedScrollView

    init {
        inflate(context, InfoLayoutIds.bottomSheet, this)
        contentContainer = findViewById<ViewGroup>(InfoViewIds.contentContainer)
        bottomSheetShadow = findViewById<View>(InfoViewIds.bottomSheetShadow)
        bottomSheetDivider = findViewById<View>(InfoViewIds.bottomSheetDivider)
        bottomSheetDividerShadow = findViewById<View>(InfoViewIds.bottomSheetDividerShadow)
        bottomSheetDragIndicator = findViewById<View>(InfoViewIds.bottomSheetDragIndicator)
        bottomSheetHandle = findViewById<View>(InfoViewIds.bottomSheetHandle)
        toggleButton = findViewById<View>(InfoViewIds.toggleButton)
        scrollView = findViewById<NestedScrollView>(InfoViewIds.scrollView)
        scrollView.setOnScrollChangeListener(scrollCallback)
        toggleButton.setOnClickListener { toggleBottomSheet() }
    }

    private fun toggleBottomSheet() {
        // Any state other than expanded, such as dragging or settling, leads to expansion.
        bottomSheetBehavior.state =
            if ((bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED)) BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Add content to the scroll view.
     */
    fun addScrollContent(view: View) {
        // A NestedScrollView accepts one direct child, so a second call throws
        // IllegalStateException.
        scrollView.addView(view)
    }

    /**
     * Add content to the container.
     */
    fun addContainerContent(view: View) {
        contentContainer.addView(view)
    }

    /**
     * Binds a listener to the view.
     */
    fun bindListener(lifecycleOwner: LifecycleOwner, listener: Listener) {
        // Clears the listener on destroy only if no other listener has been bound since.
        LifecycleObserverExtKt.onDestroyed(lifecycleOwner.lifecycle) {
            if (this@ActivationBottomSheetView.listener === listener) {
                this@ActivationBottomSheetView.listener = null
            }
        }
        this@ActivationBottomSheetView.listener = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // BottomSheetBehavior.from throws if this view's layout params carry no
        // BottomSheetBehavior.
        bottomSheetBehavior = BottomSheetBehavior.from<View>(this)
        bottomSheetBehavior.setPeekHeight(resources.getDimensionPixelSize(DimenIds.peekHeight))
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback)
    }

    /**
     * Listener for the bottom sheet.
     */
    fun interface Listener {
        /**
         * Called on every transition into the expanded state, whether it came from dragging or
         * from the toggle button.
         */
        fun onExpanded()
    }
}
