package com.torlatro.sdk.feature.cardreader.ui.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import cardreader.feature.ViewIds;

/**
 * Restores the Y scale saved in the view's tag when the animation ends, defaulting to 1.
 */
public final class ScaleYRestoreListener extends AnimatorListenerAdapter {
    final View view;
    public ScaleYRestoreListener(View view) { this.view = view; }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Scale writes this tag before the animator starts. A missing tag resets the scale to 1,
        // the unscaled default.
        final Float y = (Float) view.getTag(ViewIds.scaleYTag);
        view.setScaleY(y != null ? y : 1);
    }
}
