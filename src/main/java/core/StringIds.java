package core;

import com.cyridor.dispatch.x.R;

/**
 * Resource holder: each field points at the app's R.
 */
public final class StringIds {
    public static final int authenticateButton = R.string.authenticateButton;
    public static final int nfcSettingsButton = R.string.nfcSettingsButton;
    public static final int networkErrorTitle = R.string.networkErrorTitle;
    public static final int networkErrorDescription = R.string.networkErrorDescription;
    public static final int networkErrorButton = R.string.networkErrorButton;
    public static final int locationTitle = R.string.locationTitle;
    public static final int locationDescription = R.string.locationDescription;
    public static final int bluetoothPermissionTitle = R.string.bluetoothPermissionTitle;
    public static final int bluetoothPermissionDescription = R.string.bluetoothPermissionDescription;
    public static final int bluetoothTitle = R.string.bluetoothTitle;
    public static final int bluetoothDescription = R.string.bluetoothDescription;
    public static final int authenticationTitle = R.string.authenticationTitle;
    public static final int authenticationDescription = R.string.authenticationDescription;
    public static final int nfcTitle = R.string.nfcTitle;
    public static final int nfcDescription = R.string.nfcDescription;
    public static final int unpinTitle = R.string.unpinTitle;
    public static final int unpinDescription = R.string.unpinDescription;
    public static final int unpinDescriptionSecure = R.string.unpinDescriptionSecure;
    public static final int unpinButton = R.string.unpinButton;
}
