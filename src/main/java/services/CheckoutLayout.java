package services;

import qrc.R;

/** The layout of the QR checkout screen. */
public final class CheckoutLayout {
    public static final int LAYOUT = R.layout.fragment_qrc_checkout;
}
