package com.cyridor.taximeterconnection.quanetro;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.cyridor.taximeterconnection.generic.ExternalDeviceImpl;

import bluetooth3.BluetoothDeviceFinder;

import app.meter.MeterMessage;
import app.meter.MeterStatus;
import app.meter.MeterStatusMessage;
import app.meter.TripInfo;
import app.meter.TripInfoMessage;

import protocol.MeterProtocol;

import meter.MeterStrings;

import java.util.HashSet;
import java.util.Set;

/**
 * Shared base for Bluetooth taximeters: holds the protocol, the listener set and the last known
 * trip stats and status, which subclasses update and publish.
 */
public abstract class BasicQuaneTroImpl extends ExternalDeviceImpl implements QuaneTro {

	private MeterProtocol protocol;

	//we track listeners so we can send callbacks
	private Set<QuaneTroListener> listeners = new HashSet<>();

	/**
	 * The trip stats we gathered from the last callback or pull
	 */
	protected TripInfo tripStats = new TripInfo();

	/**
	 * The last read status of the taxi meter
	 */
	protected MeterStatus meterStatus = new MeterStatus();

	//region Callbacks
	/**
	 * Sends a message to all listeners.
	 */
	void notifyListeners(final MeterMessage message) {
		// A HashSet gives no order, and a listener that adds or removes listeners during this loop
		// causes a ConcurrentModificationException.
		for (final QuaneTroListener listener : listeners) {
			listener.onMessage(message);
		}
	}

	protected void notifyStatus()
	{
		notifyListeners(new MeterStatusMessage(meterStatus));
	}

	protected void notifyTripStats()
	{
		notifyListeners(new TripInfoMessage(tripStats));
	}

	@Override
	public void addListener(QuaneTroListener listener)
	{
		// Adding the same listener twice still yields one callback per message.
		listeners.add(listener);
	}
	//endregion

	//region Current Status
	@Override
	public TripInfo getTripStats()
	{
		// The live object is returned, so callers see later updates made by subclasses.
		return tripStats;
	}

	@Override
	public void setAddress(String address)
	{
		this.address = address;
	}
	//endregion

	//region Connectivity

	@Override
	public void removeListener(final QuaneTroListener listener)
	{
		listeners.remove(listener);
	}


	/**
	 * Starts the connection after checking that Bluetooth is available and enabled.
	 */
	@Override
	public void initiateConnection()
	{
		// getDefaultAdapter returns null on devices without Bluetooth.
		if (BluetoothAdapter.getDefaultAdapter() == null)
		{
			BluetoothDeviceFinder.reportNoBluetooth(getContext());
			return;
		}
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		//check whether we need to turn it on
		if (!adapter.isEnabled())
		{
			// With Bluetooth off, no connection is attempted; startConnection runs only when an
			// adapter exists and is enabled.
			BluetoothDeviceFinder.notifyError(getContext(), MeterStrings.bluetoothDisabled);
			BluetoothDeviceFinder.notifyState(getContext(), 8163);
		} else
		{
			startConnection();
		}
	}
	//endregion


	@Override
	public MeterStatus getStatus()
	{
		return meterStatus;
	}

	@Override
	public void stopService() {
		// protocol is null until a subclass constructor calls initProtocol.
		protocol.stop();
	}

	public MeterProtocol getProtocol()
	{
		return protocol;
	}


	/**
	 * Subclass constructors must call this first, because getContext and getProtocol depend on it.
	 */
	protected void initProtocol(Context context, MeterProtocol protocol)
	{
		super.setContext(context);
		this.protocol = protocol;
	}

	protected abstract void startConnection();

}
