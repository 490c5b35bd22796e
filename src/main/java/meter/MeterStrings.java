package meter;

import com.cyridor.dispatch.x.R;

/**
 * The string resources the external meters show.
 */
public class MeterStrings {
    public static final int vacant = R.string.meter_vacant;
    public static final int hired = R.string.meter_hired;
    public static final int time_off = R.string.meter_time_off;
    public static final int off_duty = R.string.meter_off_duty;
    public static final int disabled = R.string.meter_disabled;
    public static final int centrodyneS700 = R.string.meter_centrodyne_s700;
    public static final int pulsar2030 = R.string.meter_pulsar_2030;
    public static final int centrodyneS600 = R.string.meter_centrodyne_s600;
    public static final int mitax400 = R.string.meter_mitax_400;
    public static final int autometricsAm32 = R.string.meter_autometrics_am32;
    public static final int gardariaF = R.string.meter_gardaria_f;
    public static final int am32Name = R.string.meter_autometrics_am32;
    public static final int centrodyneName = R.string.meter_centrodyne_s600;
    public static final int bluetoothDisabled = R.string.meter_bluetooth_disabled;
    public static final int notificationText = R.string.meter_connection_lost;
    public static final int deviceLabel = R.string.meter_obd_device;
    public static final int connectionTimeout = R.string.meter_connection_timeout;
}
