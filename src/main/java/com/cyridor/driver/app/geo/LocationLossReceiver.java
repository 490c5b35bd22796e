/*
 * Listens for location-provider changes and for an in-app broadcast that forces the same check,
 * and logs and reports a lost-GPS warning to the application object whenever the GPS provider is
 * off. register attaches a new receiver to the shared static filter. sendSpoofBroadcast limits its
 * intent to this app's package, so onReceive runs the check without any real provider change.
 */
package com.cyridor.driver.app.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.cyridor.driver.app.DriverApp;

import java.util.logging.Logger;

import app.screens.MainMenuFragment;

public class LocationLossReceiver extends BroadcastReceiver {

    private static final IntentFilter providerFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);

    static {
        // The extra action shares the filter, so one receiver handles both real provider changes
        // and forced checks.
        providerFilter.addAction("com.cyridor.driver.app.geo.SPOOF");
    }

    public static void register(Context context) {
        context.registerReceiver(new LocationLossReceiver(), providerFilter, 2);
    }

    // triggers the GPS check without an actual provider change
    public static void sendSpoofBroadcast(Context context) {
        Intent intent = new Intent("com.cyridor.driver.app.geo.SPOOF");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which matches neither action, so nothing happens.
        String action = intent == null ? null : intent.getAction();
        if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)
                || "com.cyridor.driver.app.geo.SPOOF".equals(action)) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only a disabled GPS provider is reported; turning it back on triggers no call here.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Logger.getLogger("[TCLocationTracker]").info("GPS provider is disabled");
                ((DriverApp) context.getApplicationContext()).reportWarning(MainMenuFragment.WarningReason.WARNING_LOST_GPS);
            }
        }
    }
}
