package qrcresources;

import qrc.R;

/** Layouts of the QR activation bottom sheet and its header. */
public final class InfoLayoutIds {
    public static final int headerDefault = R.layout.qrc_activation_header;
    public static final int headerAccessibility = R.layout.qrc_activation_header_large;
    public static final int bottomSheet = R.layout.qrc_activation_bottom_sheet;
}
