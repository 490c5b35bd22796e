package bluetooth

import io.DataChunk
import java.io.Closeable
import java.io.IOException

/** The writing end of a reader link (Bluetooth socket, GATT characteristic, USB endpoint). */
interface ByteSink : Closeable {
    @Throws(IOException::class)
    fun write(chunk: DataChunk)
}
