package bluetooth

import io.DataChunk
import java.io.Closeable
import java.io.IOException
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.min

/** One characteristic of a discovered service, by UUID. */
interface CharacteristicSnapshot : Closeable {
    val uuid: UUID
}

/** A discovered service of a classic or LE device and its characteristics. */
interface GattService : RemoteGattService, Closeable {
    fun getCharacteristics(): List<CharacteristicSnapshot>
}

/** A characteristic the device sends data on. */
interface ReadCharacteristic : CharacteristicSnapshot {
    fun openReader(): ByteSource
}

/** A characteristic data is written to; each stream holds the link open until closed. */
interface WriteCharacteristic : CharacteristicSnapshot {
    fun openStream(): ByteSink
}

/** A notifying characteristic: each subscriber reads the values from its subscription on. */
interface Subscribable {
    fun subscribe(): ByteSource
}

/** A characteristic whose value is read on request. */
interface ServiceUrlsSource

/**
 * Writes chunks piece by piece through a link's write function. A piece whose write function
 * returns false waits for [finish] (the link's write confirmation) before the next one goes.
 */
interface DataWriter : Closeable {
    @Throws(IOException::class)
    fun write(chunk: DataChunk, chunkSize: Int)
    fun finish()
    fun error(error: Throwable)
}

/** Values read from a characteristic on request. */
interface DataBuffer : Closeable {
    fun write(bytes: ByteArray)
    fun error(error: Throwable)
}

/** Makes the buffers and writers of a link's characteristics. */
interface WriterFactory {
    fun create(fromHead: Boolean): StreamBuffer
    fun create(write: (DataWriter, DataChunk, Int, Int) -> Boolean): DataWriter
    fun createBuffer(fetch: (DataBuffer) -> Unit): DataBuffer

    companion object DEFAULT : WriterFactory {
        override fun create(fromHead: Boolean): StreamBuffer = BlockingChunkBuffer(fromHead)
        override fun create(write: (DataWriter, DataChunk, Int, Int) -> Boolean): DataWriter = WriteQueue(write)
        override fun createBuffer(fetch: (DataBuffer) -> Unit): DataBuffer = FetchBuffer(fetch)
    }
}

/**
 * The writer of one link: one chunk at a time, split into pieces of chunkSize (the whole chunk
 * when not positive). The write function gets the offset and length of each piece.
 */
class WriteQueue(private val write: (DataWriter, DataChunk, Int, Int) -> Boolean) : DataWriter {
    private val writeLock = ReentrantLock()
    private val lock = ReentrantLock()
    private val finished = lock.newCondition()
    private var waiting = false
    private var failure: Throwable? = null
    private var closed = false

    override fun write(chunk: DataChunk, chunkSize: Int) = writeLock.withLock {
        val pieceSize = if (chunkSize > 0) chunkSize else chunk.size
        var offset = 0
        while (offset < chunk.size) {
            val length = min(pieceSize, chunk.size - offset)
            lock.withLock {
                check()
                waiting = true
            }
            if (!write(this, chunk, offset, length)) {
                lock.withLock {
                    while (waiting && failure == null && !closed) finished.await()
                    check()
                }
            }
            offset += length
        }
    }

    private fun check() {
        failure?.let { throw IOException("Write failed", it) }
        if (closed) throw IOException("Writer is closed")
    }

    override fun finish() = lock.withLock {
        waiting = false
        finished.signalAll()
    }

    override fun error(error: Throwable) = lock.withLock {
        failure = error
        finished.signalAll()
    }

    override fun close() = lock.withLock {
        closed = true
        finished.signalAll()
    }
}

/** Keeps the values read from the link; fetch asks the link for the next one. */
private class FetchBuffer(val fetch: (DataBuffer) -> Unit) : DataBuffer {
    private val values = BlockingChunkBuffer(true)

    override fun write(bytes: ByteArray) = values.write(bytes)
    override fun error(error: Throwable) = values.error(error)
    override fun close() = values.close()
}
