package app.config2;

/**
 * Build-time switches; PermissionsFragment reads smsEnabled once, when it builds its permission
 * list.
 */
public final class FeatureFlags {
    // When set, the SEND_SMS permission is requested as well
    public static final Boolean smsEnabled = true;
}
