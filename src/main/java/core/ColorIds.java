package core;

import com.cyridor.dispatch.x.R;

/**
 * Resource holder: each field points at the app's R.
 */
public final class ColorIds {
    public static final int loadingTint = R.color.loadingTint;
    public static final int unpinIconTint = R.color.unpinIconTint;
}
