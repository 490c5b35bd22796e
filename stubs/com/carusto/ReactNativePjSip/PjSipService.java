package com.carusto.ReactNativePjSip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the react-native-pjsip module's service (PJSIP, not served): the SIP stack's
 * process; it only has to run for the module to accept requests.
 */
public class PjSipService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
