package com.torlatro.sdk.feature.cardreader.ui.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import cardreader.feature.ViewIds;

/**
 * Restores the X scale saved in the view's tag when the animation ends, defaulting to 1.
 */
public final class ScaleXRestoreListener extends AnimatorListenerAdapter {
    final View view;
    public ScaleXRestoreListener(View view) { this.view = view; }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Scale writes this tag before the animator starts. A missing tag resets the scale to 1,
        // the unscaled default.
        final Float x = (Float) view.getTag(ViewIds.scaleXTag);
        view.setScaleX(x != null ? x : 1);
    }
}
