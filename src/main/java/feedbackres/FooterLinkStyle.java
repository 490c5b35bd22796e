package feedbackres;

import qrc.R;

/** Resources of the SDK's info and completion screens. */
public final class FooterLinkStyle {
    public static final int bold = R.style.QrcFooterLinkBold;
}
