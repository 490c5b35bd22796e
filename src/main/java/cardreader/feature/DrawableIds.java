package cardreader.feature;

/** Drawables of the signature and tipping screens. */
public final class DrawableIds {
    public static final int signature_background = R.drawable.signature_background;
    public static final int tipping_mode_custom = R.drawable.tipping_mode_custom;
    public static final int tipping_mode_total = R.drawable.tipping_mode_total;
    public static final int tipping_navigation_icon = R.drawable.tipping_navigation_icon;
}
