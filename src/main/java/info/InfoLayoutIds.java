package info;

import qrc.R;

/** Layouts of the QR payment result and loading screens. */
public final class InfoLayoutIds {
    public static final int paymentResult = R.layout.qrc_payment_result;
    public static final int loadingFragment = R.layout.qrc_loading;
}
