package com.torlatro.sdk.feature.cardreader.ui.transition

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import androidx.transition.TransitionValues
import androidx.transition.Visibility

/** Appearing views slide up into place from [setSlideDistance] pixels below. */
class SlideIn : Visibility() {
    private var slideDistance = 0f

    fun setSlideDistance(distance: Float) {
        slideDistance = distance
    }

    override fun onAppear(
        sceneRoot: ViewGroup,
        view: View,
        startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, slideDistance, 0f)
}
