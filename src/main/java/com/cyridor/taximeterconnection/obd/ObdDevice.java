/*
 * Connects to an OBD adapter over Bluetooth through a bound ObdGatewayService and keeps querying
 * it. setCallback binds the service and registers for local broadcasts. Once onServiceConnected
 * has stored the gateway, initiateConnection checks Bluetooth and starts the gateway's connection.
 * Broadcasts named obd.connectionChanged feed setState and, on STATE_CONNECTED, restart polling if
 * it was requested. Polling queues an ObdProtocolCommand every 100 ms; finished jobs mark the
 * device connected, which stops the base class timeout, and record the OBD version.
 */
package com.cyridor.taximeterconnection.obd;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyridor.taximeterconnection.generic.ExternalDevice;
import com.cyridor.taximeterconnection.generic.ExternalDeviceImpl;
import com.cyridor.taximeterconnection.obd.bt.AbstractGatewayService;
import com.cyridor.taximeterconnection.obd.bt.ObdGatewayService;

import java.io.IOException;

import bluetooth3.BluetoothDeviceFinder;
import commands.ObdProtocolCommand;
import meter.MeterStrings;
import printer.bluetooth.ConnectionState;
import task.Job;

public class ObdDevice extends ExternalDeviceImpl implements
        ObdGatewayService.JobListener {


    private ObdGatewayService gateway;

    private int obdVersion;
    private String tag = ObdDevice.class.getName();
    private boolean bound;
    /**
     * Set by startPolling and cleared by stopPolling; a STATE_CONNECTED broadcast restarts polling
     * only while it is true.
     */
    private boolean wantsConnection = false;

    public int getObdVersion() {
        return obdVersion;
    }

    public ObdDevice(Context context) {
        super.setContext(context);
    }

    /**
     * Does nothing unless bound; the gateway is shut down only while it still runs, and then the
     * binding is released.
     */
    private void unbindGateway() {
        if (bound) {
            if (gateway.isRunning()) {
                gateway.removeJobListener(this);
                gateway.shutdown();
            }
            getContext().unbindService(serviceConnection);
            bound = false;
        }
    }

    private Handler handler;
    // Queries the device every 100 ms while the gateway is ready
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {

            if (gateway != null) {
                if (gateway.isRunning()) {
                    if (gateway.isReady()) {
                        sendQuery();
                    }
                }
            }
            // Reposts itself even when the gateway is not ready, so the loop ends only when the
            // handler's callbacks are cleared.
            handler.postDelayed(pollTask, 100);
        }
    };

    private void sendQuery() {
        if (bound) {
            // Skipped until onServiceConnected has set bound.
            gateway.queueJob(new Job(new ObdProtocolCommand()));
        }
    }

    public void startPolling() {
        wantsConnection = true;
        if (handler != null) {
            // Drops any earlier loop so only one pollTask chain runs; the new Handler uses the
            // calling thread's Looper.
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler();
        handler.post(pollTask);
    }

    public void stopPolling() {
        wantsConnection = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
    }

    @Override
    public void disconnect() {
        // The gateway and polling stop first, then broadcasts are no longer received, then the
        // service binding is released.
        stopService();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this);
        unbindGateway();
    }

    @Override
    public void setCallback(ExternalDevice.ConnectedCallback callback) {
        Intent intent = new Intent(getContext(), ObdGatewayService.class);
        // BIND_AUTO_CREATE starts the service if needed; gateway is set later, in
        // onServiceConnected.
        getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        this.callback = callback;
        registerReceiver();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(tag, "ObdGatewayService connected");
            // The cast requires the binder to be a GatewayBinder whose service is an
            // ObdGatewayService.
            gateway = (ObdGatewayService) ((AbstractGatewayService.GatewayBinder) binder).getService();
            if (callback != null) {
                // The callback runs before bound is set, so a sendQuery made inside it is skipped.
                callback.onConnected();
            }
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the service resets the state and notifies listeners; the gateway reference is
            // kept.
            setState(ConnectionState.STATE_NONE);
            bound = false;
        }
    };

    @Override
    public void initiateConnection() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            BluetoothDeviceFinder.reportNoBluetooth(getContext());
        }
        else if (!adapter.isEnabled()) {
            BluetoothDeviceFinder.notifyError(getContext(), MeterStrings.bluetoothDisabled);
            BluetoothDeviceFinder.notifyState(getContext(), 8163);
        } else {
            setState(ConnectionState.STATE_INITIATING);
            // If the service is not connected yet, only the INITIATING state is set and no
            // connection starts.
            if (gateway != null) {
                gateway.setJobListener(this);
                gateway.setDeviceAddress(address);
                try {
                    gateway.startConnection();
                } catch (IOException e) {
                    Log.e(tag, "initiateConnection: Could not initiate connection", e);
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onStateUpdate(Job job) {
        if (job.getState().equals(Job.JobState.EXECUTION_ERROR)) {
            // execution errors are ignored
        } else if (job.getState().equals(Job.JobState.BROKEN_PIPE)) {
            // Stops the poll loop and resets the gateway's connection; wantsConnection stays true,
            // so the next STATE_CONNECTED broadcast restarts polling.
            if (bound) {
                Log.e(tag, "stateUpdate: Broken pipe");
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                if (gateway != null) {
                    gateway.resetConnection();
                }
            }
        } else if (job.getState().equals(Job.JobState.NOT_SUPPORTED)) {
            // unsupported commands are ignored
        } else if (job.getState().equals(Job.JobState.FINISHED)) {
            // The first finished job marks the device connected, so the base class timeout does
            // nothing when it fires.
            if (!connected) {
                setConnected(true);
            }

            ObdProtocolCommand cmd;
            if (job.getRequest() instanceof ObdProtocolCommand) {
                cmd = (ObdProtocolCommand) job.getRequest();
                // Only protocol commands set obdVersion; other finished requests leave it
                // unchanged.
                obdVersion = cmd.getVersion();
            }

        }

    }


    @Override
    public void stopService() {
        if (gateway != null) {
            gateway.stop();
        }
        // stopPolling also clears wantsConnection, so later connected broadcasts no longer restart
        // polling.
        stopPolling();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (intent.getAction() != null) {
                if ("obd.connectionChanged".equals(intent.getAction())) {
                    // setState also arms the base class timeout when the state is STATE_CONNECTED.
                    ConnectionState state = (ConnectionState) intent.getSerializableExtra("connection_state");
                    setState(state);
                    if (state.equals(ConnectionState.STATE_CONNECTED)) {
                        if (wantsConnection) {
                            Log.d(tag, "onReceive: Got connected state update");
                            startPolling();
                        }
                    }
                }
            }
        }
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("obd.connectionChanged");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(this, intentFilter);

    }

    @Override
    protected void showNotification() {
        // Builds "<device label>: <timeout text>" from string resources.
        String message = getContext().getString(MeterStrings.deviceLabel) + ": " +
                getContext().getString(MeterStrings.connectionTimeout);
        BluetoothDeviceFinder.showMessage(getContext(), message);

    }
}
