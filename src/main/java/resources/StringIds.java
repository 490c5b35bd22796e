package resources;

/** Texts of the Venmo activation sheet's list. */
public final class StringIds {
    public static final int klarnaLabel = qrc.R.string.qrc_activation_step_three;
}
