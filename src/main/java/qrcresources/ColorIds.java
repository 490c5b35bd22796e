package qrcresources;

import qrc.R;

/** Colours of the QR activation sheet's header. */
public final class ColorIds {
    public static final int grey = R.color.qrc_grey;
    public static final int link = R.color.qrc_link;
    public static final int error = R.color.qrc_error;
}
