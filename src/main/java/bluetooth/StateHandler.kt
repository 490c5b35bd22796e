package bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * Listens to the system's Bluetooth broadcasts while the controller runs: adapter on/off, bond
 * state, classic discovery results and its end, SDP service records.
 */
interface StateHandler {
    fun onStarted(context: Context, controller: ConnectionWaiter)
    fun onStopped(context: Context)

    companion object {
        fun create(): StateHandler = BroadcastStateHandler()
    }
}

private class BroadcastStateHandler : StateHandler {
    private var receiver: BroadcastReceiver? = null

    override fun onStarted(context: Context, controller: ConnectionWaiter) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                when (intent.action) {
                    BluetoothAdapter.ACTION_STATE_CHANGED -> when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        BluetoothAdapter.STATE_ON -> controller.onPermissionsChanged()
                        BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> controller.onBluetoothDisabled()
                    }
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED -> if (device != null) controller.onConnectionEvent(
                        device.address, intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                    )
                    BluetoothDevice.ACTION_FOUND -> if (device != null) controller.onScanResult(
                        device, device.address,
                        if (intent.hasExtra(BluetoothDevice.EXTRA_RSSI)) intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, 0) else null
                    )
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> controller.onScanFinished()
                    BluetoothDevice.ACTION_UUID -> if (device != null) controller.notifyServicesDiscovered(device.address)
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_UUID)
        }
        // System broadcasts only, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= 33) context.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else context.applicationContext.registerReceiver(receiver, filter)
        this.receiver = receiver
    }

    override fun onStopped(context: Context) {
        receiver?.let { context.applicationContext.unregisterReceiver(it) }
        receiver = null
    }
}
