package com.cyridor.taximeterconnection.quanetro;

import android.content.Context;
import android.content.Intent;

import com.cyridor.taximeterconnection.generic.ExternalDeviceImpl;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.gardaria.GardariaCore;
import app.meter.Command;
import app.meter.CommandBatch;
import app.meter.CommandResult;
import app.meter.MeterMessage;
import app.meter.MeterStatus;
import app.meter.MeterStatusMessage;
import app.meter.TripInfo;
import app.meter.TripInfoMessage;
import bluetooth3.BluetoothDeviceFinder;
import meter.MeterStrings;
import printer.bluetooth.ConnectionState;

/**
 * The Gardaria F taximeter: its session (Bluetooth link, shifts, trips, the shift upload) is
 * GardariaCore's, whose messages go to the listeners and whose connection states to the state
 * listeners.
 */
public final class GardariaF extends ExternalDeviceImpl implements QuaneTro {
	private final Set<QuaneTroListener> listeners = new CopyOnWriteArraySet<>();
	private final GardariaCore core;
	private TripInfo tripStats = new TripInfo();
	private MeterStatus meterStatus = new MeterStatus();

	public GardariaF(Context context, String shiftApiKey, boolean sandbox) {
		setContext(context);
		core = new GardariaCore(shiftApiKey, sandbox, this::onMeterMessage, state -> {
			setConnected(state == ConnectionState.STATE_CONNECTED);
			setState(state);
		});
	}

	private void onMeterMessage(MeterMessage message) {
		if (message instanceof MeterStatusMessage) {
			meterStatus = ((MeterStatusMessage) message).getStatus();
		} else if (message instanceof TripInfoMessage) {
			tripStats = ((TripInfoMessage) message).getInfo();
		}
		for (QuaneTroListener listener : listeners) {
			listener.onMessage(message);
		}
	}

	/** No service to bind: the session is opened at once. */
	@Override
	public void setCallback(ConnectedCallback callback) {
		this.callback = callback;
		callback.onConnected();
	}

	@Override
	public void initiateConnection() {
		core.connect(getContext(), address);
	}

	@Override
	public void addListener(QuaneTroListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(QuaneTroListener listener) {
		listeners.remove(listener);
	}

	@Override
	public TripInfo getTripStats() {
		return tripStats;
	}

	@Override
	public MeterStatus getStatus() {
		return meterStatus;
	}

	@Override
	public List<CommandBatch> getSupportedCommands() {
		return core.getCommands();
	}

	@Override
	public CommandResult handleCommand(Command command) {
		return core.handleCommand(command);
	}

	@Override
	public void stopService() {
		core.disconnect();
	}

	@Override
	public void disconnect() {
		core.disconnect();
	}

	/** The session's updates come as its messages, not as broadcasts. */
	@Override
	public void onReceive(Context context, Intent intent) {
	}

	@Override
	protected void showNotification() {
		BluetoothDeviceFinder.showMessage(getContext(), getContext().getString(MeterStrings.gardariaF)
				+ ": " + getContext().getString(MeterStrings.notificationText));
	}
}
