package qrcresources;

import qrc.R;

/** Dimensions of the QR activation bottom sheet. */
public final class DimenIds {
    public static final int peekHeight = R.dimen.qrc_activation_peek_height;
}
