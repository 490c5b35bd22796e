package app.ble

import android.os.Handler
import java.util.ArrayDeque

/**
 * Runs GATT operations one at a time on the connection's handler: Android accepts a new GATT
 * request only after the callback of the previous one, which then calls [next].
 */
class HandlerCommandQueue(private val handler: Handler) {
    private val commands = ArrayDeque<() -> Boolean>()
    private var busy = false

    /** The command returns true when it started a request that will call back. */
    fun enqueue(command: () -> Boolean) {
        handler.post {
            commands.add(command)
            if (!busy) runNext()
        }
    }

    fun next() {
        handler.post {
            busy = false
            runNext()
        }
    }

    fun clear() {
        handler.post {
            commands.clear()
            busy = false
        }
    }

    private fun runNext() {
        while (!busy) {
            val command = commands.poll() ?: return
            busy = command()
        }
    }
}
