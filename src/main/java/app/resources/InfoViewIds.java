package app.resources;

/** Views of the QR refund screen in dev mode. */
public final class InfoViewIds {
    public static final int contentContainer = R.id.refundFragmentContainer;
    public static final int toolbar = R.id.refundToolbar;
}
