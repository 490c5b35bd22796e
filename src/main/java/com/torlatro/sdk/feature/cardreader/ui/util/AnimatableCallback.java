package com.torlatro.sdk.feature.cardreader.ui.util;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Starts the animatable again on the view's next animation frame.
 */
public final class AnimatableCallback extends androidx.vectordrawable.graphics.drawable.Animatable2Compat.AnimationCallback {
    private final View view;
    private final Animatable animatable;

    public AnimatableCallback(View view, Animatable animatable) {
        this.view = view;
        this.animatable = animatable;
    }

    // restart is posted to the next animation frame of the view
    @Override
    public void onAnimationEnd(Drawable who) {
        // Posting rather than starting inline lets onAnimationEnd return before the animatable starts again.
        view.postOnAnimation(() -> animatable.start());
    }
}
