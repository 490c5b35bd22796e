package bluetooth

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.util.SparseArray
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.TimeUnit

/** What a scan saw of one device: classic inquiry results and LE advertisements alike. */
interface Advertisement {
    val name: String?
    val address: String
    val bluetoothClass: BluetoothClass?
    val manufacturerData: SparseArray<ByteArray>
    val serviceUuids: List<UUID>
    val rssi: Short
}

enum class ScanEventType { DeviceFound, DeviceLost }

/** Which radio a scan filter asks for. */
enum class ScanFilterMode { Classic, LowEnergy }

/**
 * The events of one scan caller. next waits without limit, poll up to the timeout (TimeoutException
 * when it passes); both give null once the scan stopped or the iterator was closed.
 */
interface ScanIterator : Closeable {
    fun next(): ScanEvent?
    fun poll(timeout: Long, unit: TimeUnit): ScanEvent?
}

/** A scanner shared by many callers, fed by the system's scan callbacks. */
interface ScanSource {
    fun startScan(filter: ScanFilter): ScanIterator
    fun onDeviceFound(device: BluetoothDevice, rssi: Short)
    fun onScanStopped()
}

/** Waits for the system to bond a classic device; bond-state broadcasts are handed in. */
interface BondWaiter {
    @Throws(java.io.IOException::class)
    fun awaitBonded(timeout: Long, unit: TimeUnit): Boolean
    fun onBondStateChanged(state: Int)

    companion object {
        fun create(device: BluetoothDevice, controller: CommandingController, dispatcher: app.thread.Dispatcher): BondWaiter =
            DeviceBonder(controller, dispatcher, device)
    }
}

/** Lets one GATT connection attempt run at a time; the controller leaves scanning for it. */
interface ConnectionLock {
    fun lock(tag: String, timeout: Long, unit: TimeUnit): Boolean
    fun unlock()
}

/** The outcome of a bond attempt. */
enum class ChunkedWriteOperation { AlreadyBonded, Bonded, Failed }
