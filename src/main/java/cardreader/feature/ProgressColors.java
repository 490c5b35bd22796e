package cardreader.feature;

/** Colours of the reader progress screen. */
public final class ProgressColors {
    public static final int activeProgress = R.color.activeProgress;
    public static final int activeStatusText = R.color.activeStatusText;
    public static final int readyProgress = R.color.readyProgress;
    public static final int readyStatusText = R.color.readyStatusText;
}
