package cardreader.feature;

/** Status colours of the reader screens. */
public final class ThemeColors {
    public static final int statusActive = R.color.statusActive;
    public static final int statusInactive = R.color.statusInactive;
}
