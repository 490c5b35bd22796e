package com.cyridor.dispatch.service;

import android.os.Handler;
import android.os.Looper;

import com.cyridor.driver.app.DriverApp;
import com.cyridor.envelope.manager.TextMessageManager;

/**
 * Drives the dispatch polling while the session service runs: asks JobController for a refresh
 * and TextMessageManager for the server's text notices every POLL_MS, and keeps the vehicle state that JobController last reported.
 */
public class SessionServiceController {
    static final long POLL_MS = 30000L;

    private final DriverApp app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started = false;
    private int state = 0;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (app.getDriverManager() != null) {
                app.getDriverManager().scheduleUpdate();
            }
            // the server's text notices, sent on as SMS
            if (TextMessageManager.getInstance() != null) {
                TextMessageManager.getInstance().pollMessages(0);
            }
            handler.postDelayed(this, POLL_MS);
        }
    };

    public SessionServiceController(DriverApp app) {
        this.app = app;
    }

    public synchronized void start() {
        if (!started) {
            started = true;
            handler.post(poll);
        }
    }

    public synchronized void stop() {
        started = false;
        handler.removeCallbacks(poll);
    }

    /** The vehicle state (AvailabilityStatus code) JobController computed. */
    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
