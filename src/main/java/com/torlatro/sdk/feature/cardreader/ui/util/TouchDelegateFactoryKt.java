/*
 * Builds a TouchDelegate whose hit area is the view's hit rectangle, widened on each side where
 * the rectangle is smaller than the size from ViewExtKt.dpToPx(context, 48).
 */
package com.torlatro.sdk.feature.cardreader.ui.util;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

import app.ui.ext.ViewExtKt;

public final class TouchDelegateFactoryKt {
    public static final TouchDelegate createExpandedTouchDelegate(View view) {
        final Rect hitArea = new Rect();
        view.getHitRect(hitArea);
        final float requiredSize = ViewExtKt.dpToPx(
                view.getContext(), 48
        );
        final float h = hitArea.bottom - hitArea.top;
        if (requiredSize > h) {
            // Growth is split between both sides, plus one pixel. With a required size of 144 and
            // a height of 100, the offset is (int)(44 / 2) + 1 = 23, so the height becomes 146.
            final int requiredOffset = (int) ((requiredSize - h) / 2) + 1;
            hitArea.top -= requiredOffset;
            hitArea.bottom += requiredOffset;
        }
        final float w = hitArea.right - hitArea.left;
        // The width is checked separately, so a view that is already wide enough keeps its left
        // and right edges.
        if (requiredSize > w) {
            final int requiredOffset = (int) ((requiredSize - w) / 2) + 1;
            hitArea.left -= requiredOffset;
            hitArea.right += requiredOffset;
        }
        return new TouchDelegate(hitArea, view);
    }
}
