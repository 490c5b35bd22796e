/*
 * Exposes a window of a byte array as a Request: getBytes copies the window out, while write
 * passes the same window to a sink as one chunk.
 */
package apdu

import bluetooth.ByteSink
import io.DataChunk
import java.io.IOException

/**
 * The array is held by reference, and the window is not checked here; copyOfRange throws when
 * offset + length exceeds the array.
 */
class ByteSlice(private val bytes: ByteArray, private val offset: Int = 0, private val length: Int = bytes.size) : Request {
    override fun getBytes() = bytes.copyOfRange(offset, offset + length)

    @Throws(IOException::class)
    override fun write(sink: ByteSink) {
        sink.write(DataChunk.of(bytes, offset, length))
    }
}
