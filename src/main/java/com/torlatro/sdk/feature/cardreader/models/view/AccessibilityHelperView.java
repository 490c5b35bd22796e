package com.torlatro.sdk.feature.cardreader.models.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The seeing-impaired helper overlay: the view last explored by touch is the click target that a
 * double tap (accessibility2.DoubleTapListener) clicks.
 */
public abstract class AccessibilityHelperView extends View {
    protected View clickTarget;

    public AccessibilityHelperView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccessibilityHelperView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static View getClickTarget(AccessibilityHelperView view) {
        return view.clickTarget;
    }

    public static void setClickTarget(AccessibilityHelperView view, View target) {
        view.clickTarget = target;
    }
}
