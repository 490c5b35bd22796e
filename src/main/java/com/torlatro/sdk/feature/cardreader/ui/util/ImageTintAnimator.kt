package com.torlatro.sdk.feature.cardreader.ui.util

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.drawable.Animatable
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

/** Fades the tint of [view]'s image from its current tint (or none) to the colour [tintRes]. */
class ImageTintAnimator(private val view: ImageView, @ColorRes tintRes: Int) : Animatable {
    private val target = ContextCompat.getColor(view.context, tintRes)
    private var animator: ValueAnimator? = null

    override fun start() {
        val from = ImageViewCompat.getImageTintList(view)?.defaultColor ?: target and 0x00FFFFFF
        animator = ValueAnimator.ofObject(ArgbEvaluator(), from, target).apply {
            addUpdateListener {
                ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(it.animatedValue as Int))
            }
            start()
        }
    }

    override fun stop() {
        animator?.end()
    }

    override fun isRunning(): Boolean = animator?.isRunning ?: false
}
