/*
 * A select control drawn as a checkbox, with a checkbox background and an animated check mark as
 * its indicator. The base class hides that indicator when the control is unchecked, and shows it
 * and starts its animation when the control becomes checked.
 */
package com.zalsavel.ui.components.selectcontrol

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.resources.ImageIds

open class CheckboxComponent
@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SelectControlComponent(context, attrs, defStyleAttr) {
    @SuppressLint("CustomViewStyleable")
    private val checkDrawable = AnimatedVectorDrawableCompat.create(context, ImageIds.checkboxIndicator)

    init {
        backgroundView.background = ContextCompat.getDrawable(context, ImageIds.checkboxBackground)
        indicatorView.setImageDrawable(checkDrawable)
    }
}
