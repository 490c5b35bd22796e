package com.cyridor.driver.obnedex;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.cyridor.dongle.service.DongleService;

import java.util.UUID;

import driver.rpc.RemoteJobService;
import driver.rpc.ServiceBinder;

/**
 * Receives "#change" from the settings and "#stop" from the logout: on a change it binds
 * DongleService and keeps a periodic reader on the dongle stored under "dongle_addr"; on a stop,
 * or a change to no dongle, it cancels the reader and unbinds.
 */
public class DongleExecutor extends BroadcastReceiver {

    static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final IntentFilter filter = new IntentFilter("com.cyridor.driver.obnedex.DongleExecutor#change");

    static {
        filter.addAction("com.cyridor.driver.obnedex.DongleExecutor#stop");
    }

    private static ServiceConnection connection;
    private static RemoteJobService service;
    private static String address;

    public static void register(Context context) {
        context.registerReceiver(new DongleExecutor(), filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context app = context.getApplicationContext();
        stop(app);
        final String next = intent.getAction().endsWith("#change")
                ? PreferenceManager.getDefaultSharedPreferences(app).getString("dongle_addr", null) : null;
        if (next == null) return;
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((ServiceBinder) binder).getService();
                address = next;
                service.submitBid(next, SPP, SPP, SPP, false, 1000L);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        app.bindService(new Intent(app, DongleService.class), connection, Context.BIND_AUTO_CREATE);
    }

    private static void stop(Context app) {
        if (service != null && address != null) service.cancelOffer(address);
        if (connection != null) app.unbindService(connection);
        connection = null;
        service = null;
        address = null;
    }
}
