package id;

import android.content.Context;
import android.provider.Settings;

/**
 * Reads the device's Android id once at start.
 */
public class DeviceIdRegistry {
    private static String deviceId;

    public static void init(Context context) {
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceId() {
        return deviceId;
    }
}
