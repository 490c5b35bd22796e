/*
 * Bounds transition that can take its start and end bounds from other views, found by id in the
 * ancestors of the transitioning view, instead of from that view. The values captured on the found
 * view are copied into the transitioning view's map, so ChangeBounds animates the transitioning
 * view between those borrowed bounds. When no id is configured, or no view with the id is found,
 * values are captured from the transitioning view itself. When the end values are null,
 * createAnimator runs the same search for the end target.
 */
package com.torlatro.sdk.feature.cardreader.ui.transition;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.transition.ChangeBounds;
import androidx.transition.TransitionValues;

import java.util.Map;

import cardreader.Styleables;

/**
 * ChangeBounds that captures its values from the views with the configured start and end target ids,
 * searched in the ancestors of the transitioning view.
 */
public final class ChangeBoundsByTarget extends ChangeBounds {
    /**
     * View.NO_ID means no target is configured for that side. Both ids are read only in the
     * attribute constructor.
     */
    private int startTargetId = View.NO_ID;
    private int endTargetId = View.NO_ID;

    @SuppressWarnings("unused")
    public ChangeBoundsByTarget() {}

    // Walks up the parents of the given view until one of them contains a view with the target id
    private TransitionValues findTargetView(int targetId, View targetRootView) {
        // The search starts at the direct parent, not at the view itself. A null view, or a parent
        // that is not a ViewGroup, ends it at once with null.
        ViewGroup parent = null;
        if (targetRootView != null) {
            ViewParent parent1 = targetRootView.getParent();
            parent = parent1 instanceof ViewGroup ? (ViewGroup) parent1 : null;
        }
        while (parent != null) {
            // findViewById searches this group and all its descendants, so the nearest ancestor
            // that holds a match wins.
            View v = parent.findViewById(targetId);
            if (v != null) {
                return new TransitionValues(v);
            } else {
                ViewParent parent1 = parent.getParent();
                parent = parent1 instanceof ViewGroup ? (ViewGroup) parent1 : null;
            }
        }
        return null;
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        // With no end target id, the values come from the transitioning view itself.
        if (endTargetId == View.NO_ID) {
            super.captureStartValues(transitionValues);
            return;
        }

        final TransitionValues endTarget = findTargetView(endTargetId, transitionValues.view);
        if (endTarget != null) {
            // Values are captured on the target view, then each key is copied over the
            // transitioning view's entry. This lets the framework match them to the transitioning
            // view.
            super.captureEndValues(endTarget);
            final Map<String, Object> endValues = endTarget.values;
            for (Map.Entry<String, Object> entry : endValues.entrySet()) {
                final String key = entry.getKey();
                final Object value = entry.getValue();

                final Map<String, Object> thisValues = transitionValues.values;
                if (thisValues != null) {
                    thisValues.put(key, value);
                }
            }
        } else {
            // No ancestor holds the end target, so the transitioning view's own values are used.
            super.captureStartValues(transitionValues);
        }
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        // With no start target id, the values come from the transitioning view itself.
        if (startTargetId == View.NO_ID) {
            super.captureStartValues(transitionValues);
            return;
        }

        final TransitionValues startTarget = findTargetView(startTargetId, transitionValues.view);
        if (startTarget != null) {
            // The same copy as for the end values: the target's bounds keys replace the
            // transitioning view's entries.
            super.captureStartValues(startTarget);
            final Map<String, Object> startValues = startTarget.values;
            for (Map.Entry<String, Object> entry : startValues.entrySet()) {
                final String key = entry.getKey();
                final Object value = entry.getValue();

                final Map<String, Object> thisValues = transitionValues.values;
                if (thisValues != null) {
                    thisValues.put(key, value);
                }
            }
        } else {
            super.captureStartValues(transitionValues);
        }
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        TransitionValues endFinal = endValues;
        // Null end values make this method look up the end target from the start view. If that
        // search fails, no animation runs.
        if (endFinal == null) {
            endFinal = findTargetView(endTargetId, startValues != null ? startValues.view : null);
            if (endFinal == null) return null;

            super.captureEndValues(endFinal);
            // The animated view is set back to the start view, so the start view moves to the
            // target's bounds instead of the target moving.
            endFinal.view = startValues != null ? startValues.view : null;
        }
        return super.createAnimator(sceneRoot, startValues, endFinal);
    }

    public ChangeBoundsByTarget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads both target ids from the XML attributes. The TypedArray is recycled in finally, so
        // it is released even if a read throws.
        final TypedArray a = context.obtainStyledAttributes(attrs, Styleables.changeBoundsByTarget);
        try {
            startTargetId = a.getResourceId(Styleables.changeBoundsByTargetStartTarget, View.NO_ID);
            endTargetId = a.getResourceId(Styleables.changeBoundsByTargetEndTarget, View.NO_ID);
        } finally {
            a.recycle();
        }
    }
}
