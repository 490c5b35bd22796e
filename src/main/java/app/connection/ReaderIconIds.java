/*
 * Holds the id of an Android drawable resource in a static constant.
 */
package app.connection;

public final class ReaderIconIds {
    static public final int iconResId = R.drawable.payment_card_reader;
}
