package resources;

import qrc.R;

/** Texts of the Venmo activation sheet. */
public final class ActivationResources {
    public static final int title = R.string.qrc_activation_title;
    public static final int buttonText = R.string.qrc_activation_start;
    public static final int onTitle = R.string.qrc_activation_ready;
    public static final int offTitle = R.string.qrc_activation_enabled;
    public static final int onDescription = R.string.qrc_activation_description;
    public static final int offDescription = R.string.qrc_activation_description;
    public static final int defaultText = R.string.qrc_activation_hint;
    public static final int headerTitle = R.string.qrc_activation_product;
    public static final int progressDescription = R.string.qrc_activation_step_two;
    public static final int secondaryText = R.string.qrc_activation_description;
    public static final int defaultMessage = R.string.qrc_activation_failed;
    public static final int successMessage = R.string.qrc_activation_ready;
    public static final int header = R.drawable.qrc_logo;
    public static final int hint = R.string.qrc_activation_product;
    public static final int description = R.string.qrc_activation_hint;
}
