/*
 * Connects to an AM32 taximeter through MeterBluetoothService and turns the service's local
 * broadcasts into connection state, trip statistics and meter status. setCallback has to run
 * first. It binds the service, and the service connection hands the service back, sets its meter
 * type and fires the callback. setCallback also registers this object for the three "am32."
 * actions. startConnection then connects either by a known address or through Bluetooth discovery,
 * and each connection-state broadcast starts or stops protocol reading. Trip-stat broadcasts fill
 * the inherited tripStats and meterStatus before listeners are notified, and disconnect undoes
 * both the binding and the receiver registration.
 */
package com.cyridor.taximeterconnection.quanetro;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyridor.taximeterconnection.generic.ExternalDevice;
import com.cyridor.taximeterconnection.quanetro.meterconnection.bt.MeterBluetoothService;
import com.cyridor.taximeterconnection.quanetro.meterconnection.bt.am32.api.ServiceData;
import com.cyridor.taximeterconnection.quanetro.meterconnection.bt.am32.util.TravelMetrics;

import bluetooth3.BluetoothDeviceFinder;

import printer.bluetooth.ConnectionState;
import printer.bluetooth.DeviceSearchListener;
import printer.bluetooth.MeterType;

import app.meter.Command;
import app.meter.CommandBatch;
import app.meter.CommandResult;
import app.meter.MeterStatus;

import protocol.Am32Protocol;

import app.protocol.ServiceState;

import meter.MeterStrings;

import java.util.Arrays;
import java.util.List;

/**
 * Quanetro driven through MeterBluetoothService; its state reaches this class only as local
 * broadcasts with "am32." actions, handled in onReceive.
 */
public final class AM32 extends BasicQuaneTroImpl {
	//region Variables
	private final Am32Protocol am32Protocol;

	/**
	 * Null until onServiceConnected delivers it through the binder; disconnect checks for null
	 * before using it.
	 */
	private MeterBluetoothService service;

	/**
	 * Holds the result of bindService, so disconnect unbinds only when a binding was actually
	 * made.
	 */
	private boolean bound;

	/**
	 * Binds to {@link MeterBluetoothService} when the user calls {@link #setCallback(ExternalDevice.ConnectedCallback)}
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("AM32", "MeterBluetoothService connected");
			AM32.this.service = ((MeterBluetoothService.LocalBinder) service).getService();
			// The meter type is set before the callback fires, so a caller reacting to onConnected
			// finds the service already configured for AM32.
			AM32.this.service.setMeterType(MeterType.AUTOMETRICS_AM32);
			if (callback != null) {
				callback.onConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Losing the service only resets the state to STATE_NONE; the service field and the
			// bound flag keep their values.
			setState(ConnectionState.STATE_NONE);
		}
	};

	//endregion

	//region Mandatory Methods

	public AM32(final Context context) {
		am32Protocol = new Am32Protocol(context);
		super.initProtocol(context, am32Protocol);
	}
	//endregion

	//region Connectivity
	@Override
	public void disconnect() {
		// The service is shut down only while held and running, but the binding and the broadcast
		// receiver below are released in every case.
		if (bound) {
			getContext().unbindService(connection);
			bound = false;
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
		// Binding completes asynchronously, so service stays null until onServiceConnected runs.
		bound = getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);

		//Listen to meter broadcasts
		final IntentFilter filter = new IntentFilter();
		filter.addAction("am32.connectionChanged");
		filter.addAction("am32.verified");
		filter.addAction("am32.service.meta.tripstats");

		LocalBroadcastManager.getInstance(getContext()).registerReceiver(this, filter);
	}
	//endregion

	//region Supported Commands

	@Override
	public List<CommandBatch> getSupportedCommands() {
		return Arrays.asList(new CommandBatch(Command.CommandType.REQUEST_STATUS),
				new CommandBatch(Command.CommandType.REQUEST_TRIP_INFO),
				new CommandBatch(Command.CommandType.REQUEST_METER_INFO));
	}

	@Override
	public CommandResult handleCommand(Command command) {
		switch (command.getType()) {
			case REQUEST_STATUS:
			case REQUEST_TRIP_INFO:
			case REQUEST_METER_INFO:
				// All three request types trigger the same refresh. The data arrives later as an
				// "am32.service.meta.tripstats" broadcast, so OK means the request was issued, not
				// that data was read.
				am32Protocol.requestUpdate();
				break;
			default:
				return new CommandResult(command.getType(), CommandResult.ResultCode.UNKNOWN_COMMAND);
		}

		//we got a command that we can read out, return OK
		return new CommandResult(command.getType(), CommandResult.ResultCode.OK);
	}
	//endregion

	//region Receive Broadcasts
	@Override
	public void onReceive(Context context, Intent data) {
		if (data == null || data.getAction() == null) {
			return;
		}

		switch (data.getAction()) {
			case "am32.connectionChanged":
				final ConnectionState connectionState = (ConnectionState) data.getSerializableExtra("connection_state");
				setState(connectionState);
				// STATE_CONNECTED starts reading. STATE_CONNECTING leaves reading as it is while
				// the link is set up. Any other state, for example STATE_FAILED or STATE_NONE,
				// stops it.
				if (connectionState == ConnectionState.STATE_CONNECTED) {
					am32Protocol.startReading();
				} else if (connectionState != ConnectionState.STATE_CONNECTING){
					am32Protocol.stopReading();
				}
				break;
			case "am32.verified":
				setConnected(true);
				break;
			case "am32.service.meta.tripstats": {
				// Both the ServiceData and TravelMetrics extras are dereferenced directly, so this
				// broadcast must carry them.
				final ServiceData serviceData = data.getParcelableExtra("am32.data.ServiceData");
				// The fare from the meter is scaled by 10; a fare of 125 is stored as
				// 1250.
				tripStats.setPassengers(serviceData.getPassengers());
				tripStats.setTripCount(serviceData.getTripCount());
				tripStats.setFare(serviceData.getFare() * 10);
				final TravelMetrics travelMetrics = data.getParcelableExtra("am32.data.TravelMetrics");
				tripStats.setDistance(travelMetrics.getDistance());
				// The rank arrives in milliseconds and is truncated to whole seconds; for example,
				// 90500 ms is stored as 90.
				tripStats.setRank((int)(travelMetrics.getRankMillis() / 1000));

				final MeterStatus.MeterState meterState;
				final ServiceState serviceState = (ServiceState) data.getSerializableExtra("am32.data.ServiceState");
				// The ServiceState extra must be present, since a switch on a null enum throws
				// NullPointerException. STOPPED counts as HIRED, and ASLEEP and OUT_OF_SERVICE
				// both count as OFF_DUTY.
				switch (serviceState) {
					case FREE:
						meterState = MeterStatus.MeterState.VACANT;
						break;
					case STOPPED:case HIRED:
						meterState = MeterStatus.MeterState.HIRED;
						break;
					case ASLEEP:case OUT_OF_SERVICE:
						meterState = MeterStatus.MeterState.OFF_DUTY;
						break;
					default:
						throw new IllegalStateException("Unreachable");
				}
				meterStatus.setStatus(meterState);
				notifyTripStats();
				notifyStatus();
				// The wipe runs after listeners are notified, so they still receive this trip's
				// final values. Only later reads through getTripStats see the zeroes, until the
				// next broadcast overwrites them.
				if (data.hasExtra("am32.data.meta.wipe")) {
					tripStats.setDistance(0);
					tripStats.setTripCount(0);
					tripStats.setRank(0);
					tripStats.setFare(0);
					tripStats.setPassengers(0);
				}
				// A trip-stat broadcast also marks the device connected, even if no
				// "am32.verified" broadcast was received.
				setConnected(true);
				break;
			}
		}
	}
	//endregion

	//region Connection

	@Override
	protected void showNotification() {
		String name = getContext().getString(MeterStrings.am32Name);
		name += ": " + getContext().getString(MeterStrings.notificationText);
		BluetoothDeviceFinder.showMessage(getContext(), name);
	}

	@Override
	protected void startConnection() {
		setState(ConnectionState.STATE_INITIATING);
		if (address != null) {
			am32Protocol.connect(address);
		} else {
			BluetoothDeviceFinder.discoverDevice("AM32", getContext(), new DeviceSearchListener() {
				@Override
				public void onSearchFailed() {
					// A failed search sets STATE_FAILED only while the state is still INITIATING.
					// Once a device is found the state is CONNECTING, so a later failure report
					// does not override it.
					if (getState().equals(ConnectionState.STATE_INITIATING)) {
						setState(ConnectionState.STATE_FAILED);
					}
				}

				@Override
				public void onDeviceFound(BluetoothDevice device) {
					setState(ConnectionState.STATE_CONNECTING);
					am32Protocol.connect(device.getAddress());
				}

			});
		}
	}
	//endregion
}
