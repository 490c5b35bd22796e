package gj;

import qrc.R;

/** Views of the QR refund screens. */
public final class RefundViewIds {
    public static final int refundContainer = R.id.qrc_refund_container;
    public static final int refundAmount = R.id.qrc_refund_amount;
    public static final int refundConfirm = R.id.qrc_refund_confirm;
}
