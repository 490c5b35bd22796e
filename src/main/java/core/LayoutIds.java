package core;

import com.cyridor.dispatch.x.R;

/**
 * Resource holder: each field points at the app's R.
 */
public final class LayoutIds {
    public static final int requirements = R.layout.requirements;
}
