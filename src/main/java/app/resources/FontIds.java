package app.resources;

/** Fonts of the UI component kit. */
public final class FontIds {
    public static final int titleFont = R.font.kit_field_font;
}
