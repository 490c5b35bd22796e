/*
 * Declares the socket type for one Bluetooth device and a factory for it. create builds a
 * BlePeripheral from the controller, DeviceController.tag, the device, the scanner and the
 * connection lock, together with a lambda that builds each connection through
 * BleConnection.FACTORY using the lambda's argument, the context, the device and the lock.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import bluetooth.BluetoothSocket2
import bluetooth.CommandingController
import bluetooth.ConnectionLock
import bluetooth.ScanSource
import bluetooth.DeviceController

interface GattScanner : BluetoothSocket2 {

    companion object {

        fun create(
            context: Context,
            controller: CommandingController,
            scanner: ScanSource,
            connectionLock: ConnectionLock,
            device: BluetoothDevice
        ): GattScanner {
            return BlePeripheral(
                controller, DeviceController.tag,
                device, scanner, connectionLock
            ) {
                BleConnection.FACTORY.invoke(it, context, device, connectionLock)
            }
        }
    }
}
