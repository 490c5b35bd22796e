package app.cardpayment;

/** Ids of the reader texts that Translations looks up for the card-status events (ReaderRegistry). */
public final class TranslationKey {
    public static final int ApprovedRemoveCard = R.string.APPROVED_REMOVE_CARD;
}
