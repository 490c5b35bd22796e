package animation

import android.view.animation.Interpolator
import androidx.core.view.animation.PathInterpolatorCompat

/** Fast start, gentle stop: the curve the reader list slides in with. */
class SlideInInterpolator : Interpolator {
    private val curve = PathInterpolatorCompat.create(0f, 0f, 0.2f, 1f)

    override fun getInterpolation(input: Float): Float = curve.getInterpolation(input)
}
