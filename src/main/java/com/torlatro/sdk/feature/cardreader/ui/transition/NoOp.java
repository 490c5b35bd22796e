/*
 * Visibility transition that gives the framework an animator for each appearing or disappearing
 * view, yet changes no property of that view. Each animator only runs over a detached float value.
 */
package com.torlatro.sdk.feature.cardreader.ui.transition;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.TransitionValues;
import androidx.transition.Visibility;

/**
 * No operation transition. Plays no animation on the views.
 */
public final class NoOp extends Visibility {
    @SuppressWarnings("unused")
    public NoOp() {}

    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        // The animator has no target and no update listener, so running it leaves the view as it
        // is.
        return ValueAnimator.ofFloat(0, 1000);
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        return ValueAnimator.ofFloat(0, 1000);
    }

    @SuppressWarnings("unused")
    public NoOp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
