package cardreader.feature;

/** Fonts of the card-reader screens. */
public final class FontIds {
    public static final int tipping_message_title_font = R.font.otto_text_field;
}
