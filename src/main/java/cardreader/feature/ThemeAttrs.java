package cardreader.feature;

/** Theme attributes the card-reader screens resolve. */
public final class ThemeAttrs {
    public static final int amountTextColor = R.attr.amountTextColor;
    public static final int animationColor = R.attr.animationColor;
    public static final int errorIcon = R.attr.errorIcon;
    public static final int processingIcon = R.attr.processingIcon;
    public static final int processingTimedIcon = R.attr.processingTimedIcon;
}
