package indicator

import android.content.res.TypedArray
import app.resources.R

/** OttoPagerIndicator's attributes, read once; recycles the array. */
class PagerIndicatorAttributes(typedArray: TypedArray) {
    val maxVisibleDots: Int
    val navigatorsHidden: Boolean
    val normalColor: Int
    val outlineColor: Int
    val leftDescription: String?
    val rightDescription: String?

    init {
        try {
            maxVisibleDots = typedArray.getInt(R.styleable.OttoPagerIndicator_pi_maxVisibleDots, 5)
            navigatorsHidden = typedArray.getBoolean(R.styleable.OttoPagerIndicator_pi_navigatorsHidden, false)
            normalColor = typedArray.getColor(R.styleable.OttoPagerIndicator_pi_normalColor,
                typedArray.resources.getColor(R.color.kit_dot_normal, null))
            outlineColor = typedArray.getColor(R.styleable.OttoPagerIndicator_pi_outlineColor,
                typedArray.resources.getColor(R.color.kit_dot_outline, null))
            leftDescription = typedArray.getString(R.styleable.OttoPagerIndicator_pi_leftDescription)
            rightDescription = typedArray.getString(R.styleable.OttoPagerIndicator_pi_rightDescription)
        } finally {
            typedArray.recycle()
        }
    }
}
