package navigation

import androidx.fragment.app.Fragment

/**
 * A screen to show once: the host takes it with [consume], later reads get null.
 */
class ZettleEvent(private val fragment: Fragment) {
    private var consumed = false

    fun consume(): Fragment? {
        if (consumed) return null
        consumed = true
        return fragment
    }
}
