package cardreader.feature;

/** Colours of the card-reader screens. */
public final class ColorIds {
    public static final int cursorDefault = R.color.cursorDefault;
    public static final int cursorFocused = R.color.cursorFocused;
    public static final int installmentAmount = R.color.installmentAmount;
    public static final int spinnerColor = R.color.readerui_spinner;
    public static final int tipping_navigation_icon_tint = R.color.tipping_navigation_icon_tint;
    public static final int iconTint = R.color.tipping_navigation_icon_tint;
}
