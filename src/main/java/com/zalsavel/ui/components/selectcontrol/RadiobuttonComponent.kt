/*
 * A select control drawn as a radio button, with its own background and animated indicator, that a
 * click can check but never uncheck.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.resources.ImageIds

open class RadiobuttonComponent
@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SelectControlComponent(context, attrs, defStyleAttr) {
    private val radioDrawable = AnimatedVectorDrawableCompat.create(context, ImageIds.radiobuttonIndicator)

    init {
        backgroundView.background = ContextCompat.getDrawable(context, ImageIds.radiobuttonBackground)
        indicatorView.setImageDrawable(radioDrawable)
    }

    override fun performClick(): Boolean {
        // A click on a button that is already checked returns true without toggling, so the button
        // stays checked. Only setChecked calls uncheck it, such as the ones a radio button group
        // makes.
        return if (!isChecked) {
            super.performClick()
        } else true
    }
}
