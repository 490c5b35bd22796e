package app.ble

import android.bluetooth.BluetoothGattCharacteristic
import bluetooth.ByteSink
import bluetooth.DataWriter
import bluetooth.WriteCharacteristic
import bluetooth.WriterFactory
import io.DataChunk

/**
 * The default of 20 bytes matches the payload of the default BLE ATT MTU of 23, minus the 3-byte
 * header.
 */
class ChunkedCharacteristicWriter(
    private val connection: BleConnection,
    private val characteristic: BluetoothGattCharacteristic,
    writerFactory: WriterFactory,
    notify: Boolean,
    private val chunkSize: Int = 20
) : CharacteristicSession(connection, characteristic, writerFactory, notify), WriteCharacteristic {
    private val writer = writerFactory.create(this::writeValue)

    /**
     * The writer is failed before the session's own error handling runs.
     */
    override fun onError(e: Throwable) {
        writer.error(e)
        super.onError(e)
    }

    override fun onComplete() = writer.finish()

    override fun close() {
        writer.close()
        super.close()
    }

    override fun openStream(): ByteSink {
        val stream = ObservableWriter(writer, chunkSize) { connection.disconnectGatt() }
        connection.connect()
        return stream
    }

    /**
     * The write type depends on whether the piece reaches the end of the chunk. A 20-byte chunk sent
     * whole waits for a response. A 50-byte chunk sent as 20, 20 and 10 waits only on the last piece.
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
