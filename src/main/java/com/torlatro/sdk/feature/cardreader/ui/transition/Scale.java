/*
 * Transition that scales a view between a start and an end scale. Each scale comes from the XML
 * attributes or, when unset, from the view's current scale. The capture methods store the X and Y
 * values under two string keys. createAnimator reads those keys back and builds paired X and Y
 * animators. The restore listeners put back the scale saved in the view tags, so the end scale
 * holds only while the animation runs.
 */
package com.torlatro.sdk.feature.cardreader.ui.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;

import java.util.Map;

import cardreader.Styleables;
import cardreader.feature.ViewIds;

/**
 * Simple scale animation
 */
public final class Scale extends Transition {
    /**
     * -1 means the view's current scale is captured. One configured value is used for both the X
     * and Y axes.
     */
    private float startScaleX = -1;
    private float endScaleX = -1;

    @SuppressWarnings("unused")
    public Scale() {}

    /**
     * Returns null when start and end match on both axes. For example, 1→1 on both gives null,
     * while 0.5→1 gives a set of two animators.
     */
    private Animator animateScale(View view, float startScaleX, float endScaleX, float startScaleY, float endScaleY) {
        // nothing to animate
        if (startScaleX == endScaleX && startScaleY == endScaleY) {
            return null;
        }
        // the current scale is restored from these tags when the animations end
        view.setTag(ViewIds.scaleXTag, view.getScaleX());
        view.setTag(ViewIds.scaleYTag, view.getScaleY());

        // The view jumps to the start scale before the animators begin, so the first frame does
        // not show the old scale.
        view.setScaleX(startScaleX);
        view.setScaleY(startScaleY);

        // Animates the view through its scaleX setter, which ObjectAnimator finds from the
        // property name.
        final ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "scaleX", startScaleX, endScaleX);
        animatorX.addListener(new ScaleXRestoreListener(view));

        final ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "scaleY", startScaleY, endScaleY);
        animatorY.addListener(new ScaleYRestoreListener(view));
        // Both axes run at the same time inside one set, so the caller gets one animator.
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(animatorX, animatorY);
        return set;
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        final Map<String, Object> values = transitionValues.values;
        // The configured end scale replaces the view's scale on both axes. With end 2 and the view
        // at 1, both keys hold 2.
        values.put("zalsavel:transition:scale:x", endScaleX == -1 ? transitionValues.view.getScaleX() : endScaleX);
        values.put("zalsavel:transition:scale:y", endScaleX == -1 ? transitionValues.view.getScaleY() : endScaleX);
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        final Map<String, Object> values = transitionValues.values;
        // With start 0.5 and end -1 on a view at scale 1, the start keys hold 0.5 and the end keys
        // hold 1, so the view grows from half size to full size.
        values.put("zalsavel:transition:scale:x", startScaleX == -1 ? transitionValues.view.getScaleX() : startScaleX);
        values.put("zalsavel:transition:scale:y", startScaleX == -1 ? transitionValues.view.getScaleY() : startScaleX);
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        // Without start values, or any of the four keys, there is nothing to animate, and null is
        // returned.
        if (startValues == null) return null;

        final Map<String, Object> startValuesMap = startValues.values;
        final Float startScaleX = (Float) (startValuesMap != null ? startValuesMap.get("zalsavel:transition:scale:x") : null);
        if (startScaleX == null) return null;

        final Float startScaleY = (Float) (startValuesMap != null ? startValuesMap.get("zalsavel:transition:scale:y") : null);
        if (startScaleY == null) return null;

        TransitionValues endFinal = endValues;
        // With no captured end values, they are derived from the start view through captureEndValues: the
        // configured end scale, or the view's current scale.
        if (endFinal == null) {
            endFinal = new TransitionValues(startValues.view);
            captureEndValues(endFinal);
        }

        final Map<String, Object> endValuesMap = endFinal.values;
        final Float endScaleX = (Float) (endValuesMap != null ? endValuesMap.get("zalsavel:transition:scale:x") : null);
        if (endScaleX == null) return null;

        final Float endScaleY = (Float) (endValuesMap != null ? endValuesMap.get("zalsavel:transition:scale:y") : null);
        if (endScaleY == null) return null;

        // The animation always runs on the start view, even when the end values were captured from
        // another view.
        return animateScale(startValues.view, startScaleX, endScaleX, startScaleY, endScaleY);
    }

    @SuppressWarnings("unused")
    public Scale(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, Styleables.scale);
        try {
            // A missing attribute yields -1, which keeps the view's own scale for that side.
            this.startScaleX = a.getFloat(Styleables.scaleStart, -1.0f);
            this.endScaleX = a.getFloat(Styleables.scaleEnd, -1.0f);
        } finally {
            a.recycle();
        }
    }
}
