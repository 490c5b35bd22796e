package app.resources;

import com.cyridor.dispatch.x.R;

/**
 * Dimension holder: each field points at the app's R.
 */
public final class Dimen {
    public static final int loadingStroke = R.dimen.loadingStroke;
}
