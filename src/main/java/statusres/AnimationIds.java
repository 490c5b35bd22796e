package statusres;

import cardreader.feature.R;

/** Animated icons of the card payment status screen. */
public final class AnimationIds {
    public static final int disconnected = R.drawable.status_disconnected;
    public static final int noTerms = R.drawable.status_no_terms;
}
