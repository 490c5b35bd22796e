package interpolator

import android.view.animation.Interpolator

/** Plays a dot animator backwards, so one animator serves a transition and its reverse. */
class DotInterpolator : Interpolator {
    override fun getInterpolation(input: Float): Float = 1f - input
}
