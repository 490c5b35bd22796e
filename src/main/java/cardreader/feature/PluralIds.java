package cardreader.feature;

/** Quantity texts of the card-reader screens. */
public final class PluralIds {
    public static final int readersCount = R.plurals.readersCount;
}
