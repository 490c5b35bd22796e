package accessibility

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

/**
 * Gestures on a seeing-impaired helper overlay: a double tap clicks the clickable view under the
 * finger in the overlay's parent, as exploring by touch only focuses and announces it.
 */
class GestureListener(private val view: View) : GestureDetector.SimpleOnGestureListener() {

    override fun onDoubleTap(e: MotionEvent): Boolean {
        val target = (view.parent as? ViewGroup)?.let { find(it, e.rawX.toInt(), e.rawY.toInt()) } ?: return false
        return target.isEnabled && target.performClick()
    }

    private fun find(group: ViewGroup, x: Int, y: Int): View? {
        for (index in group.childCount - 1 downTo 0) {
            val child = group.getChildAt(index)
            if (child === view || child.visibility != View.VISIBLE) continue
            val xy = IntArray(2).also { child.getLocationOnScreen(it) }
            if (x < xy[0] || y < xy[1] || x >= xy[0] + child.width || y >= xy[1] + child.height) continue
            (child as? ViewGroup)?.let { find(it, x, y) }?.let { return it }
            if (child.isClickable) return child
        }
        return null
    }
}
