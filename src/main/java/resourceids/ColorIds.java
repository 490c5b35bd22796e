package resourceids;

import app.resources.R;

/** Pager indicator dot colours. */
public final class ColorIds {
    public static final int normal = R.color.kit_dot_normal;
    public static final int outline = R.color.kit_dot_outline;
}
