package cardreader.feature;

/** Dimensions of the card-reader screens. */
public final class DimenIds {
    public static final int footerButtonMargin = R.dimen.footerButtonMargin;
    public static final int slideInDistance = R.dimen.slideInDistance;
    public static final int spinnerStrokeWidth = R.dimen.spinnerStrokeWidth;
}
