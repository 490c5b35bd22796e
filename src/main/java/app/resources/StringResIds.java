package app.resources;

/** Texts of the card-reader screen that asks to turn Bluetooth on. */
public final class StringResIds {
    public static final int title = cardreader.R.string.bluetooth_enable_title;
    public static final int description = cardreader.R.string.bluetooth_enable_description;
}
