package cardreader;

/** Sounds the card-reader payment screens play at the end of a transaction. */
public final class Sounds {
    public static final int transactionCancelled = R.raw.transaction_cancelled;
    public static final int transactionComplete = R.raw.transaction_complete;
}
