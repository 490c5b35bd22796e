/*
 * Adds writing to DataChannel's characteristic reads. The factory's writer calls writeValue with a
 * value and an offset and end, and each call writes that slice to the characteristic. onComplete
 * finishes the writer, onError fails both the writer and the read buffer, and close shuts both,
 * writer first. openStream wraps the writer in an ObservableWriter with the chunk size and a
 * disconnect callback, then starts the connection.
 */
package app.ble

import android.bluetooth.BluetoothGattCharacteristic
import bluetooth.ByteSink
import bluetooth.DataWriter
import bluetooth.WriteCharacteristic
import bluetooth.WriterFactory
import io.DataChunk

class WriteChannel(

    private val device: BleConnection,
    private val characteristic: BluetoothGattCharacteristic,
    factory: WriterFactory,
    private val chunkSize: Int
    ) : DataChannel(device, characteristic, factory), WriteCharacteristic {

    private val writer = factory.create(this::writeValue)

    private fun writeValue(writer: DataWriter, value: DataChunk, offset: Int, end: Int) : Boolean {

        // Only the final chunk (offset plus end equals the value size) waits for a response; earlier
        // chunks go out without acknowledgement.
        val writeType = if (offset + end == value.size) {

            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {

            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }

        device.writeCharacteristic(characteristic, value.slice(offset, end), writeType)
        return false
    }

    override fun onError(e: Throwable) {

        writer.error(e)
        super.onError(e)
    }

    /**
     * Replaces DataChannel's throwing onComplete by finishing the writer.
     */
    override fun onComplete() {

        writer.finish()
    }

    override fun close() {

        writer.close()
        super.close()
    }

    override fun openStream(): ByteSink {

        // The session is built before connect is called, and disconnectGatt is the callback it
        // receives.
        val session = ObservableWriter(this.writer, this.chunkSize, device::disconnectGatt)
        device.connect()
        return session
    }
}
