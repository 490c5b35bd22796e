/*
 * TouchDelegate that passes every touch event to each of several delegates, so one view can widen
 * the touch area of more than one child.
 */
package com.torlatro.sdk.feature.cardreader.ui.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

public final class TouchDelegateGroup extends TouchDelegate {
    private final TouchDelegate[] delegates;

    public TouchDelegateGroup(View view, TouchDelegate... delegates) {
        // The base class gets an empty rectangle and is never asked to handle an event, because
        // onTouchEvent is overridden.
        super(new Rect(), view);
        this.delegates = delegates;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;

        final float x = event.getX();
        final float y = event.getY();

        for (TouchDelegate delegate : delegates) {
            // A delegate may move the event's location while forwarding it, so the original
            // coordinates are restored before each delegate sees it.
            event.setLocation(x, y);
            boolean result = delegate.onTouchEvent(event);
            // Every delegate is called, since the call comes before the OR. The result is true if
            // any delegate handled the event, and false when there are no delegates.
            returnValue = result || returnValue;
        }

        return returnValue;
    }
}
