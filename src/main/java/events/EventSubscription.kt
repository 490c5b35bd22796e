package events

import kotlinx.coroutines.channels.ReceiveChannel

/** A subscriber's feed of events of one class, until it unsubscribes. */
interface EventSubscription<T : Any> {
    fun events(): ReceiveChannel<Event<T>>

    fun unsubscribe()
}
