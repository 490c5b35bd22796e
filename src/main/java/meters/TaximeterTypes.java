package meters;

import java.util.Locale;

import printer.bluetooth.MeterType;

/**
 * The meter types the settings offer: the in-app meter on GPS ("in_app_gps") or on an OBD
 * dongle ("in_app_obd"), or an external Bluetooth meter named by its MeterType in lower case
 * ("centrodyne_s600", "autometrics_am32", ...).
 */
public final class TaximeterTypes {
    public static final String IN_APP_GPS = "in_app_gps";
    public static final String IN_APP_OBD = "in_app_obd";

    private TaximeterTypes() {
    }

    public static boolean isExternalMeter(String type) {
        for (MeterType meterType : MeterType.values()) {
            if (meterType.name().toLowerCase(Locale.ROOT).equals(type)) return true;
        }
        return false;
    }

    /** External meters and the OBD dongle are reached over Bluetooth. */
    public static boolean usesBluetoothDevice(String type) {
        return isExternalMeter(type) || IN_APP_OBD.equals(type);
    }
}
