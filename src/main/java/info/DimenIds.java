package info;

import qrc.R;

/** Sizes of the loading screen. */
public final class DimenIds {
    public static final int spinnerDimen = R.dimen.qrc_spinner_radius;
}
