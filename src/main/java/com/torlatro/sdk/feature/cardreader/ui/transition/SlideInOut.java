/*
 * Slide transition that slides appearing views in from one configured edge and disappearing views
 * out toward another. Both edges come from integer XML attributes converted by toGravity. Before
 * each call into Slide, the matching edge is set on the shared Slide edge setting.
 */
package com.torlatro.sdk.feature.cardreader.ui.transition;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.Slide;
import androidx.transition.TransitionValues;

import cardreader.Styleables;

/**
 * Slide transition with separately configured start and end slide gravities.
 */
public final class SlideInOut extends Slide {
    /**
     * Bottom is the edge for both directions when the no-argument constructor is used.
     */
    public int startSlideGravity = Gravity.BOTTOM;
    public int endSlideGravity = Gravity.BOTTOM;

    @SuppressWarnings("unused")
    public SlideInOut() {}

    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        // The edge is set on every call because appear and disappear share one slide edge. It must
        // be set before super runs, since super reads the edge.
        setSlideEdge(startSlideGravity);
        return super.onAppear(sceneRoot, view, startValues, endValues);
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        setSlideEdge(endSlideGravity);
        return super.onDisappear(sceneRoot, view, startValues, endValues);
    }

    /**
     * Maps 0 to START, 1 to END, 2 to TOP and 3 to BOTTOM. For example, 2 gives Gravity.TOP. Any
     * other value throws AssertionError.
     */
    public int toGravity(int raw) {
        final int gravity;
        switch (raw) {
            case 0:
                gravity = Gravity.START;
                break;
            case 1:
                gravity = Gravity.END;
                break;
            case 2:
                gravity = Gravity.TOP;
                break;
            case 3:
                gravity = Gravity.BOTTOM;
                break;
            default:
                throw new AssertionError("Unknown value " + raw);
        }
        return gravity;
    }

    @SuppressWarnings("unused")
    public SlideInOut(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, Styleables.slideInOut);
        try {
            // A missing attribute reads as 0 and so becomes START. This differs from the BOTTOM
            // field default.
            final int startSlide = a.getInteger(Styleables.slideInOutStart, 0);
            this.startSlideGravity = toGravity(startSlide);
            final int endSlide = a.getInteger(Styleables.slideInOutEnd, 0);
            this.endSlideGravity = toGravity(endSlide);
        } finally {
            a.recycle();
        }
    }
}
