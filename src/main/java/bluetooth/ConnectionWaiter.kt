package bluetooth

import android.bluetooth.BluetoothDevice

/** The system's Bluetooth callbacks, as StateHandler and the GATT layer hand them to the controller. */
interface ConnectionWaiter {
    fun onPermissionsChanged()
    fun onBluetoothDisabled()
    fun onConnectionEvent(address: String, state: Int)
    fun onScanResult(device: BluetoothDevice, address: String, rssi: Short?)
    fun onScanFinished()
    fun notifyServicesDiscovered(address: String)
    fun setMtu(address: String, mtu: Int)
}
