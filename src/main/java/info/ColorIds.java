package info;

import qrc.R;

/** Colours of the loading screen. */
public final class ColorIds {
    public static final int spinnerColor = R.color.qrc_spinner;
}
