// Stand-in for the touch terminal's system service library (package v1): the service that hosts the
// terminal's built-in card reader behind its pinpad link, and the screen's accessibility settings
// (touch areas, gesture and speech modes, contrast). The reader itself is plugged in with attachReader.
package v1

import android.content.Context
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class AccessibilityService private constructor() {

    private val lock = Object()

    private var reader: ((ByteArray) -> List<ByteArray>)? = null

    private var fromReader = LinkedBlockingQueue<ByteArray>()

    private val api = ServiceAccessibilityApi(this)

    @Volatile
    var config: AccessibilityConfig = AccessibilityConfig.Builder().build()
        private set

    @Volatile
    var enabled: Boolean = false
        private set

    fun getAccessibilityApi(): AccessibilityApi = api

    /** Waits up to [timeoutMillis] for the reader; true opens a new pinpad link to it. */
    fun awaitReady(timeoutMillis: Long): Boolean = synchronized(lock) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (reader == null) {
            val left = end - System.currentTimeMillis()
            if (left <= 0) return false
            lock.wait(left)
        }
        fromReader = LinkedBlockingQueue()
        true
    }

    /** Sends the bytes to the reader; its answers are queued for [read]. */
    fun write(bytes: ByteArray) {
        val answers = synchronized(lock) { reader } ?: throw java.io.IOException("No reader")
        answers(bytes).forEach { fromReader.put(it) }
    }

    /** Blocks until the reader sends bytes; null once the link is closed. */
    fun read(): ByteArray? = fromReader.take().takeIf { it !== CLOSED }

    fun closePinpad() {
        fromReader.put(CLOSED)
    }

    fun applyConfig(config: AccessibilityConfig) {
        this.config = config
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /** Puts a reader behind the pinpad link: it takes each frame the app writes and returns its replies. */
    fun attachReader(reader: ((ByteArray) -> List<ByteArray>)?) = synchronized(lock) {
        this.reader = reader
        lock.notifyAll()
    }

    /** The reader sends [bytes] without being asked. */
    fun sendFromReader(bytes: ByteArray) = fromReader.put(bytes)

    companion object {
        private val CLOSED = ByteArray(0)

        private val instance = AccessibilityService()

        @JvmStatic
        fun get(context: Context): AccessibilityService = instance
    }
}
