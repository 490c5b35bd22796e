package cardreader.feature;

/** Integer values of the card-reader screens. */
public final class IntegerRes {
    public static final int pinTransitionDuration = R.integer.pinTransitionDuration;
    public static final int transitionDuration = R.integer.payment_transition_duration;
}
