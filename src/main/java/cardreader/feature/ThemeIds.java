package cardreader.feature;

/** Themes and contrast styles of the card-reader screens. */
public final class ThemeIds {
    public static final int blackOnWhite = R.style.blackOnWhite;
    public static final int blackOnYellow = R.style.blackOnYellow;
    public static final int bottomSheetDialog = R.style.bottomSheetDialog;
    public static final int cardPaymentTheme = R.style.cardPaymentTheme;
    public static final int cardPresentTypeDefault = R.style.cardPresentTypeDefault;
    public static final int cardPresentTypeScaChallenge = R.style.cardPresentTypeScaChallenge;
    public static final int dialog = R.style.dialog;
    public static final int highContrastBlackOnWhite = R.style.highContrastBlackOnWhite;
    public static final int highContrastBlackOnYellow = R.style.highContrastBlackOnYellow;
    public static final int highContrastWhiteOnBlack = R.style.highContrastWhiteOnBlack;
    public static final int highContrastWhiteOnBlue = R.style.highContrastWhiteOnBlue;
    public static final int paymentStyle = R.style.paymentStyle;
    public static final int tipping_settings_theme = R.style.tipping_settings_theme;
    public static final int whiteOnBlack = R.style.whiteOnBlack;
    public static final int whiteOnBlue = R.style.whiteOnBlue;
}
