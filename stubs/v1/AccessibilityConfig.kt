// Stand-in for the touch terminal's system service library (package v1): the screen settings the
// service applies while the reader takes a PIN (touch areas, touch/gesture/speech modes).
package v1

import android.graphics.Rect

class AccessibilityConfig private constructor(
    val touchMode: Boolean,
    val gestureMode: Boolean,
    val speechMode: Boolean,
    val areas: List<Rect>,
) {
    class Builder {
        private var touchMode = false
        private var gestureMode = false
        private var speechMode = false
        private val areas = ArrayList<Rect>()

        fun setTouchMode(on: Boolean) = apply { touchMode = on }
        fun setGestureMode(on: Boolean) = apply { gestureMode = on }
        fun setSpeechMode(on: Boolean) = apply { speechMode = on }
        fun addArea(left: Int, top: Int, right: Int, bottom: Int) = apply { areas += Rect(left, top, right, bottom) }
        fun build() = AccessibilityConfig(touchMode, gestureMode, speechMode, areas.toList())
    }
}
