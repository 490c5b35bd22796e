/*
 * Reads a GATT characteristic into a buffer made by the writer factory. When the buffer needs data
 * it calls fetchData, which requests a characteristic read; the read's bytes or error come back
 * through onData and onError and go into the buffer. close closes the buffer, and onComplete
 * throws unless a subclass overrides it.
 */
package app.ble

import android.bluetooth.BluetoothGattCharacteristic
import bluetooth.DataBuffer
import bluetooth.ServiceUrlsSource
import bluetooth.WriterFactory
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

open class DataChannel(

    private val device: BleConnection,
    private val characteristic: BluetoothGattCharacteristic,
    factory: WriterFactory,
    ) : ServiceUrlsSource, CharacteristicCallback {

    private val buffer = factory.createBuffer(this::fetchData)
    override val uuid: UUID = characteristic.uuid
    private val pendingWrites = AtomicInteger()

    /**
     * The buffer argument is not used; the bytes arrive later through onData.
     */
    private fun fetchData(buffer: DataBuffer) {

        device.readCharacteristic(characteristic)
    }

    final override fun onData(bytes: ByteArray) {

        buffer.write(bytes)
    }

    override fun onError(e: Throwable) {

        buffer.error(e)
    }

    override fun onComplete() {

        throw AssertionError("Should never be called")
    }

    override fun close() {

        buffer.close()
    }
}
