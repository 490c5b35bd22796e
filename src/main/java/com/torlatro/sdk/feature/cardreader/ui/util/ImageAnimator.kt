package com.torlatro.sdk.feature.cardreader.ui.util

import android.graphics.drawable.Animatable
import android.widget.ImageView
import androidx.annotation.DrawableRes

/**
 * Shows the drawable [drawableRes] in [view] and runs it when it is animated; a still drawable
 * is just shown.
 */
class ImageAnimator(private val view: ImageView, @DrawableRes drawableRes: Int) : Animatable {

    init {
        view.setImageResource(drawableRes)
    }

    private val animatable: Animatable? get() = view.drawable as? Animatable

    override fun start() {
        animatable?.start()
    }

    override fun stop() {
        animatable?.stop()
    }

    override fun isRunning(): Boolean = animatable?.isRunning ?: false
}
