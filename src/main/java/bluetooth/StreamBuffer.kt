package bluetooth

import io.DataChunk
import java.io.Closeable

/** A reader's place in a StreamBuffer; each reader opens its own. */
interface CursorHandle

internal class BufferCursor(var position: Int) : CursorHandle

/**
 * Incoming bytes kept as chunks for any number of readers, each reading through its own cursor.
 */
interface StreamBuffer : Closeable {
    fun write(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset)
    fun read(cursor: CursorHandle): DataChunk?
    fun removeCursor(cursor: CursorHandle): Boolean
    fun error(error: Throwable)
    fun openCursor(): CursorHandle
}
