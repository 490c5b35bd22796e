package bluetooth

import io.DataChunk
import java.io.Closeable

/** The reading end of a reader link: read() blocks for the next chunk and gives null once the link ends. */
interface ByteSource : Closeable {
    fun read(): DataChunk?
}
