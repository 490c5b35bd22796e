/*
 * One indicator dot: a LinearLayoutCompat holding a single child view with an oval background,
 * animated between NORMAL, SELECTED, EDGE and HIDDEN. Each dot loads its animators once from
 * animator resources. transitionTo cancels all of them, starts the ones chosen by the old and new
 * state, then records the new state, which the indicator compares before calling. The indicator
 * sets the colors, diameter and outer size right after construction.
 */
package com.zalsavel.ui.components.pagerindicator

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.res.ResourcesCompat
import app.ui.ext.cancelSafely
import app.ui.ext.startAndEnd
import app.ui.ext.startWithTarget
import indicator.DotState
import interpolator.DotInterpolator
import resourceids.AnimatorIds
import resourceids.ColorIds
import app.resources.Dimen
import app.resources.MiscResourceIds

class OttoPagerIndicatorDot @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    /**
     * The inner dot is the only child, added in initDot.
     */
    private val dotView: View
        get() = getChildAt(0)

    private var dotDiameter = resources.getDimensionPixelSize(Dimen.dotDiameter)

    /**
     * Defaults replaced through the setters. A new color shows only when createBackground next
     * runs, on the next showSelected or showNormal.
     */
    private var selectedColor = ResourcesCompat.getColor(resources, ColorIds.normal, context.theme)
    private var normalColor = ResourcesCompat.getColor(resources, ColorIds.outline, context.theme)

    /**
     * Changes only through transitionTo.
     */
    var state: DotState = DotState.NORMAL
        private set

    private val animationDelay = resources.getInteger(MiscResourceIds.animationDelay).toLong()

    /**
     * Each state pair loads one animator resource twice: once with an accelerate-decelerate
     * interpolator and once with DotInterpolator, one for each direction.
     */
    private val hiddenToNormalAnimator =
        loadFadeAnimator(AnimatorIds.hidden)
    private val normalToHiddenAnimator =
        loadInterpolatedAnimator(AnimatorIds.hidden)
    private val selectedAnimator = loadFadeAnimator(AnimatorIds.selected)
    private val selectedToNormalAnimator =
        loadInterpolatedAnimator(AnimatorIds.selected)
    private val normalToEdgeAnimator = loadFadeAnimator(AnimatorIds.edge)
    private val edgeToNormalAnimator =
        loadInterpolatedAnimator(AnimatorIds.edge)

    /**
     * The animator properties are declared above this block, so they are initialized first;
     * initDot ends in transitionTo, which uses them.
     */
    init {
        initDot()
    }

    /**
     * A fresh oval in the selected color replaces the background before the animation starts.
     */
    private fun showSelected() {
        dotView.background = createBackground(true)
        selectedAnimator.startWithTarget(dotView)
    }

    private fun showNormal() {
        dotView.background = createBackground(false)
        selectedToNormalAnimator.startWithTarget(dotView)
    }

    /**
     * Stops every animator, so only those started by the current transition run on dotView.
     */
    private fun cancelAnimators() {
        selectedToNormalAnimator.cancelSafely()
        selectedAnimator.cancelSafely()
        normalToEdgeAnimator.cancelSafely()
        edgeToNormalAnimator.cancelSafely()
        hiddenToNormalAnimator.cancelSafely()
        normalToHiddenAnimator.cancelSafely()
    }

    private fun loadFadeAnimator(animatorResId: Int): Animator {
        return AnimatorInflater.loadAnimator(context, animatorResId).apply {
            interpolator = AccelerateDecelerateInterpolator()
        }
    }

    private fun loadInterpolatedAnimator(animatorResId: Int): Animator {
        return AnimatorInflater.loadAnimator(context, animatorResId).also { animation ->
            animation.interpolator = DotInterpolator()
        }
    }

    /**
     * A new drawable is built on each call, so color changes from the setters take effect here.
     */
    private fun createBackground(selected: Boolean): Drawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            if (selected) {
                setColor(selectedColor)
            } else {
                setColor(normalColor)
            }
        }
    }

    /**
     * Creates the inner view at the current dotDiameter, then runs transitionTo(NORMAL) from
     * NORMAL, which applies the normal background.
     */
    private fun initDot() {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        val dotView =
            View(context).apply {
                layoutParams = LayoutParams(
                    dotDiameter,
                    dotDiameter
                )
                background = createBackground(false)
            }
        addView(dotView)
        transitionTo(state)
    }

    /**
     * Leaving SELECTED always runs showNormal first, then for EDGE or HIDDEN stops that animator
     * and plays the edge or hidden one. Leaving HIDDEN for NORMAL runs edgeToNormal via
     * startAndEnd, then a delayed hiddenToNormal. NORMAL to NORMAL re-runs showNormal, while EDGE
     * to EDGE, HIDDEN to HIDDEN and SELECTED to SELECTED start nothing new.
     */
    fun transitionTo(newState: DotState) {
        cancelAnimators()
        when (state) {
            DotState.SELECTED -> {
                showNormal()
                when (newState) {
                    DotState.NORMAL -> {
                        //Idle
                    }
                    DotState.EDGE -> {
                        selectedToNormalAnimator.cancelSafely()
                        normalToEdgeAnimator.startAndEnd(dotView)
                    }
                    DotState.HIDDEN -> {
                        selectedToNormalAnimator.cancelSafely()
                        normalToHiddenAnimator.startWithTarget(dotView)
                    }
                    DotState.SELECTED -> {

                    }
                }
            }
            DotState.NORMAL -> {
                when (newState) {
                    DotState.NORMAL -> {
                        //Just show normal dot
                        showNormal()
                    }
                    DotState.SELECTED -> showSelected()
                    DotState.HIDDEN -> normalToHiddenAnimator.startWithTarget(dotView)
                    DotState.EDGE -> {
                        // The delay stays set on this shared animator for later starts too,
                        // including the SELECTED-to-EDGE path.
                        normalToEdgeAnimator.apply { startDelay = animationDelay }.startWithTarget(
                            dotView)
                    }
                }
            }
            DotState.EDGE -> {
                when (newState) {
                    DotState.NORMAL -> edgeToNormalAnimator.apply {
                        startDelay =
                            animationDelay
                    }.startWithTarget(dotView)
                    DotState.SELECTED -> showSelected()
                    DotState.HIDDEN -> normalToHiddenAnimator.startWithTarget(dotView)
                    DotState.EDGE -> {
                        //Idle
                    }
                }
            }
            DotState.HIDDEN -> {
                when (newState) {
                    DotState.NORMAL -> {
                        edgeToNormalAnimator.startAndEnd(dotView)
                        hiddenToNormalAnimator.apply { startDelay = animationDelay }
                            .startWithTarget(dotView)
                    }
                    DotState.SELECTED -> {
                        hiddenToNormalAnimator.startAndEnd(dotView)
                        showSelected()
                    }
                    DotState.EDGE -> {
                        normalToEdgeAnimator.apply { startDelay = animationDelay }
                            .startAndEnd(dotView)
                        hiddenToNormalAnimator.apply { startDelay = animationDelay }
                            .startWithTarget(dotView)
                    }
                    DotState.HIDDEN -> {
                        //Idle
                    }
                }
            }
        }
        // Recorded after the animations start; the next call chooses its branch from this value.
        state = newState
    }

    fun setSelectedColor(newColor: Int) {
        selectedColor = newColor
    }

    fun setNormalColor(newColor: Int) {
        normalColor = newColor
    }

    /**
     * Resizes only the inner view.
     */
    fun setDiameter(newDiameter: Int) {
        dotDiameter = newDiameter
        dotView.layoutParams = LayoutParams(dotDiameter, dotDiameter)
    }

    /**
     * Sets the square outer size; the indicator passes dotStep, so each dot fills one scroll slot
     * with the inner dot centered by gravity.
     */
    fun setDotSize(dotSize: Int) {
        layoutParams = LayoutParams(dotSize, dotSize)
    }
}
