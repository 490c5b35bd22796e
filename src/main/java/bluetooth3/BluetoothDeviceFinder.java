package bluetooth3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Set;

import printer.bluetooth.DeviceSearchListener;

public class BluetoothDeviceFinder {

	/**
	 * Each path ends with exactly one onSearchFinished: no adapter, a paired match, or discovery
	 * finished.
	 */
	public static void discoverDevice(final String meterName, Context context, final DeviceSearchListener listener) {
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		/* The device may have no Bluetooth adapter */
		if (mBluetoothAdapter == null) {
			reportNoBluetooth(context);
			listener.onSearchFailed();
			return;
		}

		/* Check if device is already paired with */
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				// Names match by substring and null names are skipped. The first paired match wins
				// and discovery never starts.
				if (device.getName() != null && device.getName().contains(meterName)) {
					listener.onDeviceFound(device);
					listener.onSearchFailed();
					return;
				}
			}
		}

		// Otherwise discover nearby devices and report those whose name matches
		final BroadcastReceiver mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// When discovery finds a device
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Every matching device seen during discovery is reported, so several devices
					// or repeats are possible.
					if (device.getName() != null && device.getName().contains(meterName)) {
						Log.d("MeterUtil", "onReceive: " + device.getName());
						listener.onDeviceFound(device);
					}
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					/* Unregister receiver since no further devices will be needed */
					listener.onSearchFailed();
					context.unregisterReceiver(this);
				}
			}
		};
		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The state-changed and discovery-started actions are received but onReceive ignores them.
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(mReceiver, filter);

		/* Start searching for meters */
		if (!mBluetoothAdapter.startDiscovery()) {
			context.unregisterReceiver(mReceiver);
			listener.onSearchFailed();
		}
	}

	public static void notifyState(Context context, int state) {
	}

	public static void reportNoBluetooth(Context context) {
	}

	public static void notifyError(Context context, int errorCode) {
	}

	public static void showMessage(Context context, String message) {
	}
}
