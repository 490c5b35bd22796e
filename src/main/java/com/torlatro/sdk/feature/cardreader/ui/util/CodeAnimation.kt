package com.torlatro.sdk.feature.cardreader.ui.util

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.drawable.Animatable
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** Pulses a glow of the given colour over the reader picture while readers are scanned for. */
class CodeAnimation(private val view: ImageView, @ColorRes private val color: Int) : Animatable {

    private val animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0.3f, 1f).apply {
        duration = 800
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
    }

    override fun start() {
        if (animator.isRunning) return
        view.setColorFilter(ContextCompat.getColor(view.context, color))
        animator.start()
    }

    override fun stop() {
        animator.cancel()
        view.alpha = 1f
        view.clearColorFilter()
    }

    override fun isRunning(): Boolean = animator.isRunning
}
