/*
 * Retry.upTo runs a suspending block repeatedly, sharing one RetryState, until the block calls
 * setValue or the attempt limit is passed. Exceptions are logged and count as a failed attempt,
 * except cancellation, which is rethrown. Callers then check succeeded or requireValue.
 */
package app.util

import app.logging.LoggerFactory2
import kotlin.coroutines.cancellation.CancellationException

object Retry {

    class RetryState<T>(val maxAttempts: Int) {
        var attempts = 0
        var succeeded = false
            private set
        private var value: T? = null

        /**
         * The block returns Nothing, so on failure it must throw. After success the value can
         * still be null, because setValue defaults to null.
         */
        fun requireValue(block: () -> Nothing): T? {
            if (!succeeded) {
                block()
            }
            return value
        }

        fun setValue(value: T? = null) {
            this.value = value
            succeeded = true
        }
    }

    // Runs the block until it sets a value or more than maxAttempts attempts have failed.
    suspend fun <T> upTo(maxAttempts: Int, run: suspend (RetryState<T>) -> Unit): RetryState<T> {
        val state = RetryState<T>(maxAttempts)
        // The run count is incremented even on success. With maxAttempts 2, failing runs leave
        // attempts at 1, 2 and 3, so the block runs at most three times.
        do {
            try {
                run(state)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                LoggerFactory2.get().log("Retry", "Got Exception retrying ${state.attempts}/$maxAttempts\n${e.message}\n${e.stackTraceToString()}")
            }
            state.attempts++
        } while (!state.succeeded && state.attempts <= maxAttempts)
        return state
    }
}
