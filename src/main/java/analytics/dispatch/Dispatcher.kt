package analytics.dispatch

import app.logging.Logger2
import app.observable.Observable

/**
 * Uploads the stored events of one event sink: from Initial, start retries batch by batch
 * (Retrying(attempt)) until nothing is left or the attempts run out, then stays Idle.
 */
interface Dispatcher {
    val state: Observable<State>

    fun start()

    fun stop()

    sealed class State {
        object Initial : State()
        data class Retrying(val attempt: Int) : State()
        object Idle : State()
    }
}

private val ANALYTICS_LOGGER by lazy { Logger2.create("Analytics") }

val Logger2.Companion.analytics: Logger2
    get() = ANALYTICS_LOGGER
