package resourceids;

import app.resources.R;

/** Pager indicator layout. */
public final class LayoutIds {
    public static final int pagerIndicatorLayout = R.layout.kit_pager_indicator;
}
