package bluetooth

import io.DataChunk
import java.io.Closeable
import java.io.IOException

/** Chunks read from a device link, in arrival order. */
interface ByteSource : Closeable {

    /** Blocks until a chunk arrives; null once the link has ended. */
    @Throws(IOException::class)
    fun read(): DataChunk?
}

/** Chunks written to a device link. */
interface ByteSink : Closeable {

    @Throws(IOException::class)
    fun write(chunk: DataChunk)
}
