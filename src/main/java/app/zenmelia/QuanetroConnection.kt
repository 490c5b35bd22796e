/*
 * Abstract base for a stream connection whose connect, disconnect and reconnect all run the
 * subclass hooks onConnect and onDisconnect under one shared Mutex, so no two of these calls
 * overlap. Subclasses supply the streams and a connection-state flow. The close method blocks the
 * calling thread until disconnect has run. In reconnect, an atomic flag lets one caller do the
 * disconnect-then-connect cycle while any other caller waits for the lock and returns once the
 * flag clears.
 */
package app.zenmelia

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.logging.LoggerFactory2
import kotlinx.coroutines.flow.StateFlow

abstract class QuanetroConnection : Closeable {
    @get:Throws(IOException::class)
    abstract val inputStream: InputStream
    @get:Throws(IOException::class)
    abstract val outputStream: OutputStream
    abstract val connectionState: StateFlow<Boolean>
    private val mutex = Mutex()
    /**
     * Set only by the caller that wins compareAndSet. It is cleared in finally, so a failed
     * reconnect does not block later ones.
     */
    private var reconnecting = AtomicBoolean(false)

    protected abstract fun onConnect()
    protected abstract fun onDisconnect()

    suspend fun connect() {
        mutex.withLock {
            onConnect()
        }
    }

    suspend fun disconnect() {
        mutex.withLock {
            onDisconnect()
        }
    }

    override fun close() {
        // runBlocking blocks this thread until the mutex is free and onDisconnect has returned.
        runBlocking { disconnect() }
    }

    suspend fun reconnect() {
        if (reconnecting.compareAndSet(false, true)) {
            mutex.withLock {
                try {
                    onDisconnect()
                    // If the coroutine was cancelled during onDisconnect, onConnect is skipped.
                    // The CancellationException thrown here is caught and logged below.
                    coroutineContext.ensureActive()
                    onConnect()
                } catch (ex: Exception) {
                    LoggerFactory2.getLogger().log(TAG, "Failed to reconnect!")
                    ex.printStackTrace()
                } finally {
                    reconnecting.set(false)
                }
            }
        } else {
            // another reconnect is running; wait until it releases the lock
            while (reconnecting.get()) {
                // Taking and releasing the empty lock suspends until the running reconnect leaves
                // its critical section. Its finally clears the flag before the lock is released.
                mutex.withLock { }
                yield()
            }
        }
    }

    companion object {
        private const val TAG = "QuanetroConnection"
    }
}
