package app.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import app.logging.Logger2
import bluetooth.ConnectionLock
import bluetooth.GattService
import bluetooth.WriterFactory
import bluetooth.ble
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The GATT client of one LE device. Users hold the link with connect and let it go with
 * disconnectGatt; requests run one at a time through the queue, and the system's callbacks come
 * back through GattCallback as a GattListener.
 */
@SuppressLint("MissingPermission")
class BleGattConnection(
    private val address: String,
    private val queue: HandlerCommandQueue,
    private val connectionLock: ConnectionLock,
    private val serviceFactory: GattServiceFactory,
) : BleConnection, GattListener {

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private var gatt: BluetoothGatt? = null
    private var connected = false
    private var closed = false
    private var usages = 0
    private var services: List<GattService>? = null
    private var listener: (() -> Unit)? = null
    private val logger = Logger2.ble.get(address)

    override fun connect() {
        val reconnect = lock.withLock {
            usages++
            !connected && gatt != null && !closed
        }
        if (reconnect) queue.enqueue { gatt?.connect(); false }
    }

    override fun disconnectGatt() {
        val disconnect = lock.withLock { --usages <= 0 && connected }
        if (disconnect) queue.enqueue { gatt?.disconnect(); false }
    }

    override fun closeGatt() {
        val current = lock.withLock {
            closed = true
            connected = false
            changed.signalAll()
            gatt.also { gatt = null }
        }
        queue.clear()
        services?.forEach { it.close() }
        current?.close()
    }

    override fun shutdown() {
        lock.withLock { gatt }?.disconnect()
        closeGatt()
    }

    override fun isConnected(): Boolean = lock.withLock { connected && !closed }

    override fun discoverServices(): List<GattService> = lock.withLock {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (services == null && !closed) {
            val left = deadline - System.nanoTime()
            if (left <= 0) throw IOException("Service discovery timeout for $address")
            changed.awaitNanos(left)
        }
        services ?: throw IOException("Connection to $address is closed")
    }

    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic) =
        queue.enqueue { gatt?.readCharacteristic(characteristic) == true }

    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, type: Int) =
        queue.enqueue {
            characteristic.writeType = type
            characteristic.value = value
            gatt?.writeCharacteristic(characteristic) == true
        }

    override fun setNotification(characteristic: BluetoothGattCharacteristic, enabled: Boolean) =
        queue.enqueue {
            val gatt = gatt ?: return@enqueue false
            gatt.setCharacteristicNotification(characteristic, enabled)
            val descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION) ?: return@enqueue false
            descriptor.value = when {
                !enabled -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            }
            gatt.writeDescriptor(descriptor)
        }

    override fun setListener(listener: (() -> Unit)?) {
        lock.withLock { this.listener = listener }
    }

    private fun serviceOf(service: BluetoothGattService?): app.ble.GattService? =
        service?.let { s -> services?.firstOrNull { it.uuid == s.uuid } as? app.ble.GattService }

    override fun onConnectionStateChange(bluetoothGatt: BluetoothGatt, status: Int, newState: Int) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            lock.withLock {
                gatt = bluetoothGatt
                connected = true
            }
            // The connection attempt is over: the controller may scan and connect others again.
            connectionLock.unlock()
            bluetoothGatt.discoverServices()
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            var old: List<GattService>? = null
            val shutdownListener = lock.withLock {
                connected = false
                old = services
                services = null
                changed.signalAll()
                listener
            }
            queue.clear()
            connectionLock.unlock()
            old?.forEach { service ->
                (service as? app.ble.GattService)?.getCharacteristics()?.forEach {
                    service.onCharacteristicError(it.uuid, IOException("Disconnected from $address"))
                }
                service.close()
            }
            shutdownListener?.invoke()
        }
    }

    override fun onServicesDiscovered(bluetoothGatt: BluetoothGatt, status: Int) {
        val discovered = if (status == BluetoothGatt.GATT_SUCCESS) {
            bluetoothGatt.services.map { serviceFactory.createService(it, CharacteristicFactoryImpl(this, WriterFactory.DEFAULT)) }
        } else {
            logger.error("Service discovery failed with status $status")
            null
        }
        lock.withLock {
            if (discovered != null) services = discovered
            changed.signalAll()
        }
    }

    override fun onCharacteristicChangedResult(service: BluetoothGattService?, uuid: UUID?, bytes: ByteArray?) {
        if (uuid != null && bytes != null) serviceOf(service)?.onCharacteristicData(uuid, bytes)
    }

    override fun onCharacteristicReadResult(status: Int, service: BluetoothGattService?, uuid: UUID?, bytes: ByteArray?) {
        if (uuid != null) {
            if (status == BluetoothGatt.GATT_SUCCESS && bytes != null) serviceOf(service)?.onCharacteristicData(uuid, bytes)
            else serviceOf(service)?.onCharacteristicError(uuid, IOException("Read failed with status $status"))
        }
        queue.next()
    }

    override fun onCharacteristicWriteResult(status: Int, service: BluetoothGattService?, uuid: UUID?, bytes: ByteArray?) {
        if (uuid != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) serviceOf(service)?.removeCharacteristic(uuid)
            else serviceOf(service)?.onCharacteristicError(uuid, IOException("Write failed with status $status"))
        }
        queue.next()
    }

    override fun onDescriptorWriteResult(bluetoothGatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        queue.next()
    }

    companion object {
        private val CLIENT_CONFIGURATION: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
