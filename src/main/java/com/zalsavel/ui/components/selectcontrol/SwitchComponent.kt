/*
 * A select control drawn as a switch: a sized background track and a thumb indicator that uses
 * four drawables, two static end states and two animated transitions. Setup sizes the views, sets
 * the static drawable for the current state and makes touches on the thumb toggle the switch. On
 * each change the base class calls updateIndicator, which swaps in the drawable for the new state,
 * starts it and tints it according to the enabled state.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.resources.ColorIds
import app.resources.Dimen
import app.resources.ImageIds

open class SwitchComponent
@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SelectControlComponent(context, attrs, defStyleAttr) {
    private val uncheckingIndicator = AnimatedVectorDrawableCompat.create(context, ImageIds.switchUncheckAnimation)
    private val checkingIndicator = AnimatedVectorDrawableCompat.create(context, ImageIds.switchCheckAnimation)
    private val uncheckedIndicator = AnimatedVectorDrawableCompat.create(context, ImageIds.switchUnchecked)
    private val checkedIndicator = AnimatedVectorDrawableCompat.create(context, ImageIds.switchChecked)

    init {
        // getDimension returns pixels as a float, and toInt truncates it; for example, 51.6
        // becomes 51.
        backgroundView.layoutParams.width = resources.getDimension(Dimen.switchWidth).toInt()
        backgroundView.layoutParams.height = resources.getDimension(Dimen.switchHeight).toInt()
        indicatorView.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        indicatorView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        backgroundView.background = ContextCompat.getDrawable(context, ImageIds.switchBackground)
        // Uses the static drawables so the initial state appears without an animation.
        refreshIndicator()
        setupTouchToggle(indicatorView)
    }

    private fun refreshIndicator() {
        setIndicatorDrawable(uncheckedIndicator, checkedIndicator)
    }

    private fun setIndicatorDrawable(
        drawable: AnimatedVectorDrawableCompat?,
        checkedDrawable: AnimatedVectorDrawableCompat?
    ) {
        // The first argument is used when unchecked and the second when checked. The chosen
        // drawable is then started and tinted.
        if (!isChecked) {
            indicatorView.setImageDrawable(drawable)
        } else {
            indicatorView.setImageDrawable(checkedDrawable)
        }
        (indicatorView.drawable as AnimatedVectorDrawableCompat?)?.start()
        applyTint(indicatorView.drawable as AnimatedVectorDrawableCompat?)
    }

    private fun applyTint(drawable: AnimatedVectorDrawableCompat?) {
        if (!isEnabled) {
            // A disabled drawable gets one flat color. An enabled one has its tint list cleared so
            // its own colors show.
            drawable?.setTint(ContextCompat.getColor(context, ColorIds.disabledTint))
        } else {
            drawable?.setTintList(null)
        }
    }

    private fun setupTouchToggle(indicatorView: CheckableImageView) {
        indicatorView.setOnTouchListener { _, event ->
            indicatorView.parent.requestDisallowInterceptTouchEvent(true)

            // Only a release toggles the switch, through performClick, and that release is
            // consumed. Other events, and a release while the switch is disabled or not clickable,
            // go to the inherited touch handling.
            if (event.action == MotionEvent.ACTION_UP) {
                if (isEnabled && isClickable) {
                    this@SwitchComponent.performClick()
                    true
                } else super@SwitchComponent.onTouchEvent(event)
            } else super@SwitchComponent.onTouchEvent(event)
        }
    }

    final override fun updateIndicator(animated: Boolean) {
        if (animated) {
            // Animated changes use the transition drawables: the unchecking one when the new state
            // is unchecked, and the checking one when it is checked.
            setIndicatorDrawable(uncheckingIndicator, checkingIndicator)
        } else {
            setIndicatorDrawable(uncheckedIndicator, checkedIndicator)
        }
    }

    fun setSwitchEnabled(enabled: Boolean) {
        // Setting isEnabled alone leaves the current drawable's tint unchanged, so the tint is
        // reapplied here.
        this.isEnabled = enabled
        applyTint(indicatorView.drawable as AnimatedVectorDrawableCompat?)
    }
}
