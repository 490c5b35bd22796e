package resourceids;

import app.resources.R;

/** Pager indicator dot animators. */
public final class AnimatorIds {
    public static final int edge = R.animator.kit_dot_edge;
    public static final int hidden = R.animator.kit_dot_hidden;
    public static final int selected = R.animator.kit_dot_selected;
}
