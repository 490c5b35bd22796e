package feedbackres;

import qrc.R;

/** Resources of the SDK's info and completion screens. */
public final class ColorIds {
    public static final int linkColor = R.color.qrc_link;
}
