/*
 * Connects to a Centrodyne S600 taximeter through MeterBluetoothService and turns its local
 * "s600." broadcasts into connection state, trip statistics and meter status. setCallback binds
 * the service and registers the receiver, and startConnection then connects by a known address or
 * through Bluetooth discovery. When the link reports connected, a short delayed sequence sets the
 * broadcast options, enables the meter, and asks for statistics, status and trip info. Statistics
 * reports set distanceUnit, which gates meter broadcasts: until the unit is known, broadcasts are
 * dropped and statistics are requested again. handleCommand forwards commands straight to
 * CentrodyneProtocol, and disconnect releases the binding and the receiver.
 */
package com.cyridor.taximeterconnection.quanetro;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyridor.taximeterconnection.generic.ExternalDevice;
import com.cyridor.taximeterconnection.quanetro.meterconnection.bt.MeterBluetoothService;
import com.cyridor.taximeterconnection.quanetro.meterconnection.bt.centrodyneS600.data.S600MeterBroadCast;
import com.cyridor.taximeterconnection.quanetro.meterconnection.bt.centrodyneS600.data.S600Statistics;
import com.cyridor.taximeterconnection.quanetro.meterconnection.bt.centrodyneS600.data.S600Trip;

import bluetooth3.BluetoothDeviceFinder;

import printer.bluetooth.ConnectionState;
import printer.bluetooth.DeviceSearchListener;
import printer.bluetooth.MeterType;

import app.meter.Command;
import app.meter.CommandBatch;
import app.meter.CommandResult;
import app.meter.MeterStatus;
import app.meter.TripInfo;

import protocol.CentrodyneProtocol;

import meter.MeterStrings;

import java.util.ArrayList;
import java.util.List;

/**
 * CentrodyneS600 Implementation
 */
public class CentrodyneS600 extends BasicQuaneTroImpl {
    //region Variables
    private String tag = "CentrodyneS620";
    /**
     * Null until the first statistics report arrives. While it is null, onMeterBroadcast ignores
     * trip data and requests statistics instead.
     */
    private TripInfo.DistanceUnit distanceUnit;
    private CentrodyneProtocol centrodyneProtocol;

    /**
     * Null until onServiceConnected delivers it; disconnect checks it before closing the
     * connection.
     */
    private MeterBluetoothService service;

    /**
     * Binds to {@link MeterBluetoothService} when the user calls {@link #setCallback(ExternalDevice.ConnectedCallback)}
     */
    private ServiceConnection centrodyneConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(tag, "BtMeterService connected");
            CentrodyneS600.this.service = ((MeterBluetoothService.LocalBinder) service).getService();
            // The meter type is set before the callback fires, so a caller reacting to onConnected
            // finds the service configured for the S600.
            CentrodyneS600.this.service.setMeterType(MeterType.CENTRODYNE_S600);
            if (callback != null) {
                callback.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            setState(ConnectionState.STATE_NONE);
        }
    };

    //endregion

    //region Mandatory Methods

    public CentrodyneS600(final Context context) {
        centrodyneProtocol = new CentrodyneProtocol(context);
        super.initProtocol(context, centrodyneProtocol);
    }
    //endregion

    //region Data map

    /**
     * S-600 States:
     * 0: vacant
     * 1: hired
     * 2: time off
     * 3: offduty
     */
    private MeterStatus.MeterState mapStatus(int s600State) {
        // Codes outside 0 to 3 fall back to VACANT instead of failing; for example, 7 maps to
        // VACANT.
        switch (s600State) {
            case 0:
                return MeterStatus.MeterState.VACANT;
            case 1:
                return MeterStatus.MeterState.HIRED;
            case 2:
                return MeterStatus.MeterState.TIMEOFF;
            case 3:
                return MeterStatus.MeterState.OFF_DUTY;
            default:
                return MeterStatus.MeterState.VACANT;
        }
    }
    //endregion

    //region Receive Broadcasts

    private void onConnectionChanged(Intent intent) {
        ConnectionState connectionState = (ConnectionState) intent
                .getSerializableExtra("connection_state");

        setState(connectionState);

        if (connectionState == ConnectionState.STATE_CONNECTED) {
            // The setup runs 50 ms after the connected broadcast, on a Handler tied to the Looper
            // of the thread that received it. Other connection states only update the stored
            // state; nothing is stopped here.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    centrodyneProtocol.setBroadcastOptions(false, true, false);
                    centrodyneProtocol.enable();
                    // Statistics are requested alongside status and trip info. A broadcast that
                    // arrives before the unit is known is dropped and re-requests statistics, so
                    // the order of the replies cannot leave the unit unset for good.
                    centrodyneProtocol.requestStatistics();
                    centrodyneProtocol.requestStatus();
                    centrodyneProtocol.requestTripInfo();
                }
            }, 50);
        }
    }

    private void registerReceiver() {
        final IntentFilter filter = new IntentFilter();
        //bluetooth connection state
        filter.addAction("s600.connectionChanged");
        //meter state
        filter.addAction("s600.MeterBroadcast");
        filter.addAction("s600.ReportMeterInfo");
        //measurement units
        filter.addAction("s600.ReportMeterStatistics");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(this, filter);
    }

    protected void onMeterBroadcast(final Intent intent) {
        final Bundle data = intent.getExtras();
        final S600MeterBroadCast dataNew = data != null ? data.getParcelable("DATA") : null;
        // Both values are required. If the data is missing but the unit is known, nothing happens.
        // If the unit is missing, statistics are requested whatever the data holds.
        if (dataNew != null && distanceUnit != null) {
            if (!connected) {
                setConnected(true);
            }
            final S600Trip trip = dataNew.getTrip();
            tripStats.setDuration(System.currentTimeMillis());
            // Raw values are scaled before they are stored: distance by 100, and trip count, fare
            // and waiting by 10. For example, a fare of 125 is stored as 1250.
            tripStats.setDistance(trip.getDistance() * 100);
            tripStats.setTripCount(trip.getTripCount() * 10);
            tripStats.setFare(trip.getFare() * 10);
            tripStats.setWaiting(trip.getWaiting() * 10);
            tripStats.setPassengers(tripStats.getTripCount() + tripStats.getWaiting() + tripStats.getFare());
            tripStats.setUnit(distanceUnit);

            meterStatus.setStatus(mapStatus(dataNew.getMeterState()));
            // Status goes out before trip stats, so listeners see the new meter state first.
            notifyStatus();

            notifyTripStats();
        } else if (distanceUnit == null) {
            centrodyneProtocol.requestStatistics();
        }
    }

    protected void onMeterStatistics(final Intent intent) {
        final Bundle data = intent.getExtras();
        final S600Statistics stats = data != null ? data.getParcelable("DATA") : null;
        if (stats != null) {
            if (!connected) {
                setConnected(true);
            }
            // Unit code 0 means miles; any other code, for example 1, selects kilometres.
            distanceUnit = stats.getUnitCode() == 0 ? TripInfo.DistanceUnit.MILES : TripInfo.DistanceUnit.KM;
        }
    }
    //endregion

    //region Connectivity
    @Override
    public void disconnect() {
        // The service is closed only while it is held and running; the binding is released and the
        // receiver is unregistered in every case.
        try {
            // No bound flag is kept, so unbinding is attempted every time. Android throws
            // IllegalArgumentException for a connection that is not bound, which is caught and
            // only logged here.
            getContext().unbindService(centrodyneConnection);
        } catch (IllegalArgumentException e) {
            Log.d(tag, "BtMeterService was not bound");
        }
        if (service != null && service.isRunning()) {
            service.closeConnection();
            service.shutdown();
        }
        //stop listening to broadcasts
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this);
    }

    @Override
    public void setCallback(final ExternalDevice.ConnectedCallback callback) {
        this.callback = callback;

        //Bind to MeterBluetoothService
        final Intent intent = new Intent(getContext(), MeterBluetoothService.class);
        // The result of bindService is not stored; disconnect copes with a missing binding through
        // its catch block.
        getContext().bindService(intent, centrodyneConnection, Context.BIND_AUTO_CREATE);
        //Listen to meter broadcasts
        registerReceiver();
    }
    //endregion

    //region Supported Commands

    @Override
    public List<CommandBatch> getSupportedCommands() {
        List<CommandBatch> commandBatches = new ArrayList<>();
        commandBatches.add(new CommandBatch(Command.CommandType.REQUEST_METER_INFO));
        commandBatches.add(new CommandBatch(Command.CommandType.REQUEST_STATUS));
        commandBatches.add(new CommandBatch(Command.CommandType.REQUEST_TRIP_INFO));
        commandBatches.add(new CommandBatch(Command.CommandType.ENABLE));
        commandBatches.add(new CommandBatch(Command.CommandType.DISABLE));
        return commandBatches;
    }

    @Override
    public CommandResult handleCommand(Command command) {
        // Besides the advertised batches, the three GO_ commands switch the meter state directly.
        // Each case only sends a request, and OK is returned once it has been sent.
        switch (command.getType()) {
            case GO_HIRED:
                centrodyneProtocol.goHired();
                break;
            case GO_TIME_OFF:
                centrodyneProtocol.goTimeOff();
                break;
            case GO_VACANT:
                centrodyneProtocol.goVacant();
                break;
            case REQUEST_STATUS:
                centrodyneProtocol.requestStatus();
                break;
            case REQUEST_TRIP_INFO:
                centrodyneProtocol.requestTripInfo();
                break;
            case REQUEST_METER_INFO:
                centrodyneProtocol.requestMeterInfo();
                break;
            case ENABLE:
                centrodyneProtocol.enable();
                break;
            case DISABLE:
                centrodyneProtocol.disable();
                break;
            default:
                return new CommandResult(command.getType(), CommandResult.ResultCode.UNKNOWN_COMMAND);
        }

        //we got a command that we can read out, return OK
        return new CommandResult(command.getType(), CommandResult.ResultCode.OK);


    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        // Actions without a case here are ignored.
        switch (intent.getAction()) {
            //Listen to Centrodyne s600
            case "s600.connectionChanged":
                onConnectionChanged(intent);
                break;
            case "s600.MeterBroadcast":
                onMeterBroadcast(intent);
                break;
            case "s600.ReportMeterStatistics":
                onMeterStatistics(intent);
                break;
        }
    }
    //endregion

    //region Connection

    @Override
    protected void showNotification() {
        String name = getContext().getString(MeterStrings.centrodyneName);
        name += ": " + getContext().getString(MeterStrings.notificationText);
        BluetoothDeviceFinder.showMessage(getContext(), name);
    }

    @Override
    protected void startConnection() {
        setState(ConnectionState.STATE_INITIATING);
        if (address != null) {
            centrodyneProtocol.connect(address);
        } else {
            // Discovery searches by the name "CENTRODYNE" and connects to whichever device it
            // reports.
            BluetoothDeviceFinder.discoverDevice("CENTRODYNE", getContext(), new DeviceSearchListener() {
                @Override
                public void onSearchFailed() {
                    // A failed search sets STATE_FAILED only while the state is still INITIATING,
                    // so a failure report after a device was found leaves CONNECTING in place.
                    if (getState().equals(ConnectionState.STATE_INITIATING)) {
                        setState(ConnectionState.STATE_FAILED);
                    }
                }

                @Override
                public void onDeviceFound(BluetoothDevice device) {
                    setState(ConnectionState.STATE_CONNECTING);
                    centrodyneProtocol.connect(device.getAddress());
                }

            });
        }

    }
    //endregion
}
