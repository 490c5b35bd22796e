/*
 * Runs one RFCOMM socket with a reference-counted worker thread. The first reader or writer to
 * take a reference starts a thread that connects the socket and copies incoming bytes into a
 * shared chunk buffer. The last one to release closes the buffer, the write queue and the socket.
 * State moves from NOT_STARTED to OPENED or CLOSED under the lock, and its condition wakes readers
 * and writers that block until the connect attempt ends. Writes go through a WriteQueue whose
 * callback writes each chunk slice to the socket output stream and flushes it, while the connect
 * itself runs holding the shared ConnectionLock.
 */
package bluetooth2

import android.bluetooth.BluetoothSocket
import app.logging.Logger2
import app.thread.ThreadFactory
import bluetooth.BlockingChunkBuffer
import bluetooth.ByteSink
import bluetooth.ByteSource
import bluetooth.ConnectionLock
import bluetooth.CursorHandle
import bluetooth.DataWriter
import bluetooth.WriteQueue
import io.DataChunk
import lifecycle.ServiceException
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ConnectionImpl(
    private val settings: ConnectionLock,
    private val deviceName: String,
    private val socket: BluetoothSocket,
    private val onStarted: () -> Unit,
    private val onStopped: () -> Unit,
    private val canWrite: () -> Boolean,
    private val logger: Logger2
) : DeviceConnection {
    private val lock = ReentrantLock()
    private val stateChanged = lock.newCondition()
    /**
     * Count of open readers and writers; the worker runs for the first of them and the resources
     * close with the last.
     */
    @Volatile private var refs = 0
    @Volatile private var state = State.NOT_STARTED

    private fun acquireRef() {
        // The worker thread is started only when the count goes from 0 to 1.
        lock.withLock { ++refs }.let { newRefs ->
            if (newRefs == 1) {
                ThreadFactory.newThread("bt-worker-$deviceName", true, ::doRead).start()
            }
        }
    }

    private fun releaseRef() {
        lock.withLock { --refs }.let { newRefs ->
            if (newRefs < 0) {
                throw AssertionError("Unexpected refs count $newRefs")
            }
            // The last release closes buffer, queue and socket; a NullPointerException from
            // socket.close is logged and not rethrown.
            if (newRefs == 0) {
                readBuffer.close()
                writeQueue.close()
                try {
                    socket.close()
                } catch (e: NullPointerException) {
                    val error = ServiceException("ConnectionImpl:NullPointerException", "Cannot close classic bluetooth socket", e)
                    logger.d("Close classic BluetoothSocket error", error)
                }
            }
        }
    }

    private val readBuffer = BlockingChunkBuffer()
    private val writeQueue = WriteQueue(::onWriteData)

    private fun doRead() {
        logger.d("Starting thread, state: ${state}")
        // If the cooldown wait times out, buffer and queue are closed without connecting, so
        // readers see end of data.
        if (!canWrite()) {
            readBuffer.close()
            writeQueue.close()
        } else {
            readAll()?.let { error ->
                logger.d("Reading error", error)
                readBuffer.error(error)
                writeQueue.error(error)
            }
        }
        // Reached on every path; a waiter in open then throws IOException if no connection was
        // made, and waiting writers go on.
        lock.withLock {
            state = State.CLOSED
            stateChanged.signalAll()
        }
        // Runs outside this lock; the callback takes its owner's lock to start the cooldown and
        // drop this connection.
        onStopped()
        logger.d("Stopping thread")
    }

    private fun readAll(): Throwable? {
        try {
            try {
                // The shared ConnectionLock is held only for the connect; if it is not had within
                // one second, the TimeoutException becomes the error for buffer and queue.
                if (!settings.lock("Connection", 1, TimeUnit.SECONDS)) {
                    throw TimeoutException()
                }
                try {
                    // close may already have set CLOSED, and then no connect is made.
                    if (state == State.NOT_STARTED) {
                        socket.connect()
                        onStarted()
                    }
                } finally {
                    settings.unlock()
                }
                // If close ran during the connect the state is CLOSED and the worker returns
                // without reading; otherwise it becomes OPENED, and signalAll wakes open and write
                // either way.
                val proceed = lock.withLock {
                    stateChanged.signalAll()
                    if (this.state != State.NOT_STARTED) {
                        false
                    } else {
                        this.state = State.OPENED
                        true
                    }
                }
                if (!proceed) {
                    return null
                }
            } catch (e: Throwable) {
                return e
            }
            // use closes the socket however the loop ends.
            this.socket.use { socket ->
                val bytes = ByteArray(64)
                var total = 0
                // read returns -1 at end of stream, ending the loop; a read of 20 bytes copies
                // bytes[0..20) into the buffer, and a zero-length read copies nothing.
                while(total >= 0) {
                    total = socket.inputStream.read(bytes)
                    if (total > 0) {
                        this.readBuffer.write(bytes, 0, total)
                    }
                }
                // Marks end of data after a normal end of stream; an exception, such as a read
                // failing after close shut the socket, is returned instead.
                this.readBuffer.close()
            }
        } catch (e: Throwable) {
            return e
        }
        return null
    }

    private fun onWriteData(tx: DataWriter, chunk: DataChunk, codepage: Int, start: Int): Boolean {
        try {
            val out = socket.outputStream
            out.write(chunk.slice(codepage, start))
            out.flush()
            logger.d("Device -> Peripheral ${chunk}")
        } catch (e: IOException) {
            // A failed write is reported to the writer and to readers, and closing the socket
            // makes the worker's blocking read fail so the connection ends.
            tx.error(e)
            readBuffer.error(e)
            socket.close()
        }
        return true
    }

    override fun close() {
        lock.withLock {
            // CLOSED is set before the socket closes, so a worker still connecting will not mark
            // the connection OPENED.
            state = State.CLOSED
            stateChanged.signalAll()
        }
        socket.close()
        readBuffer.close()
        writeQueue.close()
    }

    override fun open(): ByteSource {
        // The reference is taken before waiting because the first one starts the worker that ends
        // the wait.
        acquireRef()
        if (state == State.NOT_STARTED) {
            lock.withLock {
                // Waits without interruption until the connect attempt ends either way.
                while (state == State.NOT_STARTED) stateChanged.awaitUninterruptibly()
            }
            if (state == State.CLOSED) {
                // The reference taken above is dropped before throwing so the count stays
                // balanced.
                releaseRef()
                throw IOException("Connection to $deviceName can not be established")
            }
        }
        // Each reader gets its own cursor on the shared buffer.
        return ChunkReader(readBuffer.openCursor())
    }

    override fun getServiceFactory(): ByteSink {
        // No waiting here; write blocks until the connect attempt ends.
        val stream = ChunkWriter(writeQueue)
        acquireRef()
        return stream
    }

    private inner class ChunkReader(
        private var chunk: CursorHandle?
    ) : ByteSource {

        override fun close() {
            chunk?.let { handle ->
                if (readBuffer.removeCursor(handle)) {
                    releaseRef()
                }
            }
            this.chunk = null
        }

        override fun read(): DataChunk? {
            val chunk = this.chunk?.let { readBuffer.read(it) }
            chunk?.let {
                logger.d("Device <- Peripheral ${it}")
            }
            return chunk
        }
    }

    private inner class ChunkWriter(
        private var writer: DataWriter?
    ) : ByteSink {
        private val closed = AtomicBoolean(false)
        override fun close() {
            // compareAndSet lets only the first close release the reference.
            if (closed.compareAndSet(false, true)) {
                this.writer = null
                releaseRef()
            }
        }

        override fun write(chunk: DataChunk) {
            if (state == State.NOT_STARTED) {
                lock.withLock {
                    while (state == State.NOT_STARTED) stateChanged.awaitUninterruptibly()
                }
            }
            // After close the writer is null and the chunk is dropped.
            this.writer?.write(chunk, chunk.size)
        }
    }

    private object State {
        const val NOT_STARTED: Int = 0
        const val OPENED: Int = 1
        const val CLOSED: Int = 2
    }
}
