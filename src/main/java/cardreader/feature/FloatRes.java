package cardreader.feature;

/** Fractional values of the card-reader screens. */
public final class FloatRes {
    public static final int collapsingProportion = R.dimen.collapsingProportion;
}
