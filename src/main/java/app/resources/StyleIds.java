package app.resources;

/** Dialog themes of the UI component kit. */
public final class StyleIds {
    public static final int largeScreenTheme = R.style.kit_Dialog_Large;
    public static final int smallScreenTheme = R.style.kit_Dialog_Small;
    public static final int largeScreenAnimation = R.style.kit_DialogAnimation_Large;
    public static final int smallScreenAnimation = R.style.kit_DialogAnimation_Small;
}
