package bluetooth

import java.io.IOException

/** A remote Bluetooth device (classic or LE) by its MAC address, with its services. */
interface BluetoothSocket2 {

    val address: String

    /** The services of the device, discovered on first need. */
    @get:Throws(IOException::class, InterruptedException::class)
    val services: List<GattService>

    /**
     * The listener runs when the current connection ends, or at once when there is none; null
     * clears it.
     */
    fun setShutdownListener(listener: (() -> Unit)?)
}

/** One service of a remote device, by UUID. */
interface RemoteGattService {
    val uuid: java.util.UUID
}
