package meters;

/**
 * The meter modes the settings offer (pref_main_key_quanetro) and the session's meter
 * configuration names: the in-app meter on GPS or on an OBD dongle, or an external Bluetooth meter.
 */
public class TaximeterTypes {
    public static final String IN_APP_GPS = "in_app_gps";
    public static final String IN_APP_OBD = "in_app_obd";
    public static final String CENTRODYNE_S600 = "centrodyne_s600";
    public static final String AM32 = "am32";

    public static boolean isExternalMeter(String type) {
        return CENTRODYNE_S600.equals(type) || AM32.equals(type);
    }

    public static boolean usesBluetoothDevice(String type) {
        return IN_APP_OBD.equals(type) || isExternalMeter(type);
    }
}
