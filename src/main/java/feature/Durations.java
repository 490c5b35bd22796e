package feature;

import cardreader.feature.R;

/** Animation durations of the card-payment screens. */
public final class Durations {
    public static final int transition = R.integer.payment_transition_duration;
}
