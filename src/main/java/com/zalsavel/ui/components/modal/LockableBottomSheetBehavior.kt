/*
 * Extends the bottom sheet behaviour with a lock flag that freezes the sheet against user
 * gestures. While locked, every touch and nested-scroll hook either returns false or skips the
 * base call, so drags and flings neither move the sheet nor are consumed by it. While unlocked,
 * each hook delegates unchanged. The constructor takes a context and attribute set, the form
 * CoordinatorLayout uses when it creates a behaviour named in a layout attribute.
 */
package com.zalsavel.ui.components.modal

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

@Suppress("unused")
class LockableBottomSheetBehavior<V : View>(context: Context?, attrs: AttributeSet?) :
    BottomSheetBehavior<V>(context!!, attrs) {

    /**
     * Checked on every event and can change at any time; locking between a nested scroll's start
     * and stop skips the base stop handling for that scroll.
     */
    private var locked: Boolean = false

    fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        // Returning false never intercepts, so touches reach the sheet's children instead of
        // starting a drag.
        return when (locked) {
            true -> false
            else -> super.onInterceptTouchEvent(parent, child, event)
        }
    }

    override fun onNestedPreFling(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        velocityX: Float,
        velocityY: Float
    ): Boolean =
        when (locked) {
            // Reporting the fling as not consumed leaves it to the scrolling child.
            true -> false
            else -> super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
        }

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray
    ) {
        // Skipping the base call leaves consumed as passed in, so the sheet claims none of dx or
        // dy and the nested child scrolls by the full amount.
        if (!locked) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed)
        }
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        directTargetChild: View,
        target: View,
        nestedScrollAxes: Int
    ): Boolean =
        when (locked) {
            // Declining here stops the sheet from taking part in a nested scroll that begins while
            // locked.
            true -> false
            else -> super.onStartNestedScroll(
                coordinatorLayout,
                child,
                directTargetChild,
                target,
                nestedScrollAxes
            )
        }

    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View) {
        if (!locked) {
            super.onStopNestedScroll(coordinatorLayout, child, target)
        }
    }

    override fun onTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean =
        when (locked) {
            true -> false
            else -> super.onTouchEvent(parent, child, event)
        }

    /**
     * This overload and the two after it carry the nested-scroll type and apply the same guard,
     * because either form of each callback may be invoked.
     */
    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        if (!locked) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        }
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        return when (locked) {
            true -> false
            else -> super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type)
        }
    }

    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, type: Int) {
        if (!locked) {
            super.onStopNestedScroll(coordinatorLayout, child, target, type)
        }
    }
}
