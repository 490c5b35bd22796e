package app.ble

import android.bluetooth.BluetoothGattCharacteristic
import bluetooth.ByteSink
import bluetooth.DataWriter
import bluetooth.WriteCharacteristic
import bluetooth.WriterFactory
import io.DataChunk
import java.util.UUID

class CharacteristicWriter(
    private val connection: BleConnection,
    private val characteristic: BluetoothGattCharacteristic,
    writerFactory: WriterFactory,
    private val chunkSize: Int
) : WriteCharacteristic, CharacteristicCallback {
    override val uuid: UUID = characteristic.uuid
    private val writer = writerFactory.create(this::writeValue)

    /**
     * This wrapper is write-only, so inbound data is treated as an assertion failure.
     */
    override fun onData(bytes: ByteArray) = throw AssertionError("Should never be called")

    override fun onError(e: Throwable) {
        writer.error(e)
    }

    override fun onComplete() = writer.finish()

    override fun close() {
        writer.close()
    }

    override fun openStream(): ByteSink {
        // The connection usage is released through the lambda given to the stream.
        val stream = ObservableWriter(writer, chunkSize) {
            connection.disconnectGatt()
        }
        connection.connect()
        return stream
    }

    /**
     * The write type depends on whether the piece reaches the end of the chunk. A chunk written in one
     * piece waits for a response. For a 50-byte chunk split 20/20/10, only the last piece does.
     */
    private fun writeValue(dataWriter: DataWriter, chunk: DataChunk, offset: Int, length: Int): Boolean {
        // Only the write that reaches the end of the chunk waits for a response
        connection.writeCharacteristic(
            characteristic,
            chunk.slice(offset, length),
            if (offset + length == chunk.size) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        )
        return false
    }
}
