/*
 * Holds the id of an Android color resource in a static constant.
 */
package app.connection;

public final class ReaderLayoutIds {
    static public final int colorResId = R.color.color_palette_blue_60;
}
