package app.resources;

/** Layout of the QR refund screen in dev mode (the same frame as the card refund's). */
public final class InfoLayoutIds {
    public static final int refundFragment = R.layout.refund_fragment;
}
