package com.cyridor.dispatch.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the process alive while a driver session runs (started and stopped by
 * DriverApp.startSessionService / stopSessionService); the polling itself runs in
 * SessionServiceController.
 */
public class SessionService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
