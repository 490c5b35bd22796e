package sipcall;

import android.content.Context;
import android.preference.PreferenceManager;

import app.jobs.JobController;

import com.cyridor.common.data.config.DriverAppConfig;
import com.cyridor.dispatch.x.R;
import com.cyridor.taximeterconnection.generic.ExternalDevice;
import com.cyridor.taximeterconnection.obd.ObdDevice;
import com.cyridor.taximeterconnection.quanetro.AM32;
import com.cyridor.taximeterconnection.quanetro.CentrodyneS600;
import com.cyridor.taximeterconnection.quanetro.GardariaF;
import com.cyridor.taximeterconnection.quanetro.QuaneTro;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import meters.TaximeterTypes;
import printer.bluetooth.ConnectionState;
import printer.bluetooth.MeterType;

/**
 * The Bluetooth device the meter mode needs: an OBD dongle for the in-app meter, or an external
 * taximeter (Centrodyne S600, AM32, Gardaria F). The mode comes from the session's meter configuration, or the
 * driver's setting when the session names none; the device's address is the driver's setting.
 */
public class SipCallManager {
    private final Context context;
    private final Set<ExternalDevice.StateListener> listeners = new CopyOnWriteArraySet<>();
    private ExternalDevice device;
    private String mode;

    public SipCallManager(JobController jobs, Context context) {
        this.context = context;
    }

    public synchronized void configureMode(String sessionMode, DriverAppConfig.ExternalMeterFeature feature) {
        String next = sessionMode;
        if (next == null || next.equals(TaximeterTypes.IN_APP_GPS)) {
            next = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(context.getString(R.string.pref_main_key_quanetro), TaximeterTypes.IN_APP_GPS);
        }
        if (next.equals(mode) && device != null) {
            return;
        }
        mode = next;
        connect();
    }

    private void connect() {
        if (device != null) {
            device.disconnect();
            device = null;
        }
        if (TaximeterTypes.IN_APP_OBD.equals(mode)) {
            device = new ObdDevice(context);
        } else if (MeterType.CENTRODYNE_S600.name().toLowerCase(Locale.ROOT).equals(mode)) {
            device = new CentrodyneS600(context);
        } else if (MeterType.AUTOMETRICS_AM32.name().toLowerCase(Locale.ROOT).equals(mode)) {
            device = new AM32(context);
        } else if (MeterType.GARDARIA_F.name().toLowerCase(Locale.ROOT).equals(mode)) {
            device = new GardariaF(context, "YOUR_GARDARIA_SHIFT_API_KEY", false);
        }
        if (device != null) {
            device.setStateListeners(listeners);
            device.setAddress(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(context.getString(R.string.pref_main_key_quanetro_device_address), null));
            final ExternalDevice connecting = device;
            // The device binds its service first; the connection starts once the service is bound.
            connecting.setCallback(() -> {
                connecting.initiateConnection();
                if (connecting instanceof ObdDevice) {
                    ((ObdDevice) connecting).startPolling();
                }
            });
        }
    }

    /** The settings changed the device: it is connected again. */
    public synchronized void reset() {
        mode = null;
        configureMode(null, null);
    }

    public synchronized ExternalDevice getDevice() {
        return device;
    }

    public synchronized QuaneTro getMeterDevice() {
        return device instanceof QuaneTro ? (QuaneTro) device : null;
    }

    public synchronized boolean isExternalMeter() {
        return device instanceof QuaneTro;
    }

    public synchronized boolean isObdConnected() {
        return device instanceof ObdDevice && device.getState() == ConnectionState.STATE_CONNECTED;
    }

    public synchronized boolean isActive() {
        return device != null && device.getState() == ConnectionState.STATE_CONNECTED;
    }

    /** The in-app meter cleared its trip: the OBD dongle stops being polled until the next trip. */
    public synchronized void onTripCleared() {
        if (device instanceof ObdDevice) {
            ((ObdDevice) device).stopPolling();
        }
    }

    public void addStateListener(ExternalDevice.StateListener listener) {
        listeners.add(listener);
    }

    public void removeStateListener(ExternalDevice.StateListener listener) {
        listeners.remove(listener);
    }
}
