package gj;

import qrc.R;

/** Layouts of the QR refund screens. */
public final class RefundLayoutIds {
    public static final int refundLayout = R.layout.qrc_refund;
    public static final int refundReady = R.layout.qrc_refund_ready;
}
