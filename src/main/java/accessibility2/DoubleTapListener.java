/*
 * Clicks the view that AccessibilityHelperView holds as its click target when a double tap is
 * detected, clearing that target first so each stored target is clicked at most once.
 */
package accessibility2;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.torlatro.sdk.feature.cardreader.models.view.AccessibilityHelperView;

public final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    final AccessibilityHelperView helperView;

    public DoubleTapListener(AccessibilityHelperView accessibilityHelperView) {
        this.helperView = accessibilityHelperView;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnDoubleTapListener
    public boolean onDoubleTap(MotionEvent e) {
        AccessibilityHelperView accessibilityHelperView = this.helperView;
        View view = AccessibilityHelperView.getClickTarget(accessibilityHelperView);
        if (view == null) {
            return false;
        }
        // The target is cleared before the checks below, so a disabled or non-clickable target is
        // dropped as well.
        AccessibilityHelperView.setClickTarget(accessibilityHelperView, null);
        if (view.isEnabled() && view.isClickable()) {
            view.performClick();
            return true;
        }
        return false;
    }
}
