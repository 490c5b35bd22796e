package app.dispatch.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.driver.app.DriverApp;

import app.callbacks.EventListener;
import app.jobs.SessionManager;
import com.cyridor.dispatch.sip.SipPhoneManager.RegistrationStatus;
import model.Vehicle;

/**
 * The status line on top of the job screens: whether the driver is connected to dispatch, the
 * vehicle of the shift and the phone (SIP) registration. It follows the session while attached
 * (between resume and pause); the screens register it with the SIP backend for phone states.
 */
public class StatusBarView implements SessionManager.StateListener, EventListener {
    private final DriverApp app;
    private final Activity activity;
    private final TextView text;
    private RegistrationStatus phone;

    public StatusBarView(DriverApp app, Activity activity, ViewGroup holder) {
        this.app = app;
        this.activity = activity;
        this.text = new TextView(activity);
        text.setPadding(16, 4, 16, 4);
        text.setTextColor(Color.WHITE);
        holder.addView(text);
        updateZoneInfo();
    }

    public void attachListeners() {
        app.getSessionManager().addListener(this);
        updateZoneInfo();
    }

    public void detachListeners() {
        app.getSessionManager().removeListener(this);
    }

    public void resume() {
        attachListeners();
    }

    public void pause() {
        detachListeners();
    }

    public void refresh() {
        updateZoneInfo();
    }

    /** Redraws the line from the session and the shift's vehicle. */
    public void updateZoneInfo() {
        boolean online = app.getSessionManager().hasSession();
        Vehicle vehicle = online && app.getDriverManager() != null ? app.getDriverManager().getVehicleInfo() : null;
        text.setBackgroundColor(online ? Color.rgb(0x2e, 0x7d, 0x32) : Color.rgb(0xc6, 0x28, 0x28));
        text.setText((online ? "Online" : "Offline") + (vehicle != null ? "  #" + vehicle.number : "")
                + (phone == RegistrationStatus.REGISTRATION_DONE ? "  SIP" : ""));
    }

    @Override
    public void onEvent(RegistrationStatus status) {
        phone = status;
        activity.runOnUiThread(this::updateZoneInfo);
    }

    @Override
    public void onStateChanged(int changedMask, Object extra) {
        activity.runOnUiThread(this::updateZoneInfo);
    }
}
