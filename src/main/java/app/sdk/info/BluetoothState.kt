package app.sdk.info

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice

/** The device's Bluetooth adapter: whether it is on, and devices by MAC address. */
interface BluetoothState {

    fun isEnabled(): Boolean

    /** Null when there is no adapter or the address is not a valid MAC address. */
    fun findDevice(address: String): BluetoothDevice?
}

internal class DefaultBluetoothState : BluetoothState {

    @Suppress("DEPRECATION")
    private val adapter: BluetoothAdapter? get() = BluetoothAdapter.getDefaultAdapter()

    override fun isEnabled() = adapter?.isEnabled == true

    override fun findDevice(address: String): BluetoothDevice? =
        if (BluetoothAdapter.checkBluetoothAddress(address)) adapter?.getRemoteDevice(address) else null
}
