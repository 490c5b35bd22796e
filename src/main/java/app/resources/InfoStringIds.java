package app.resources;

/** Texts of the QR refund screen in dev mode. */
public final class InfoStringIds {
    public static final int refundTitle = R.string.refundTitle;
}
