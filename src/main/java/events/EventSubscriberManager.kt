/*
 * Routes published events to subscribers by runtime type. subscribe registers a Subscription
 * holding its own channel; onEvent picks each subscription whose class accepts the event's object,
 * subclasses included, and sends the event into that channel, which the subscriber reads through
 * events(). unsubscribe removes the entry and closes its channel.
 */
package events

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import java.util.concurrent.CopyOnWriteArrayList
import app.logging.LoggerFactory
import kotlin.reflect.KClass

class EventSubscriberManager {
    /**
     * Copy-on-write, so onEvent iterates a snapshot while other coroutines subscribe or
     * unsubscribe.
     */
    private val subscriptions = CopyOnWriteArrayList<Subscription<*>>()

    suspend fun onEvent(event: Event<Any>) {
        try {
            LoggerFactory.getLogger()
                .debug("EventSubscriberManagerImpl", "Got event! obj: ${event.obj}, managed: ${event.managed}")
            // A subscriber to a type gets the events whose object is of that type (the shift
            // service's Shift takes the meter's DefaultShift).
            val dispatchedSubs = subscriptions.filter { it.clazz.isInstance(event.obj) }
            dispatchedSubs.forEach {
                LoggerFactory.getLogger().debug("EventSubscriberManagerImpl", "Send event to subscriber! ${(event.obj)}")

                (it as Subscription<Any>).dispatch(event)
            }
        } catch (e: Exception) {
            // Any exception is logged and stops delivery of this event to the subscribers not yet
            // reached.
            LoggerFactory.getLogger()
                .error("EventSubscriberManagerImpl", "onEvent(): Exception - $e\n${e.stackTraceToString()}")

        }
    }

    inner class Subscription<T : Any>(
        val clazz: KClass<T>,
    ) : EventSubscription<T> {
        override fun events(): ReceiveChannel<Event<T>> = flow

        /**
         * Unlimited capacity means send never suspends, so a slow reader grows its buffer instead
         * of holding up onEvent.
         */
        private val flow = Channel<Event<T>>(Channel.UNLIMITED)

        override fun unsubscribe() {
            subscriptions.remove(this)
            LoggerFactory.getLogger()
                .debug("EventSubscriberManagerImpl", "Unsubscribe ${clazz.qualifiedName}")
            flow.close()
        }

        suspend fun dispatch(event: Event<T>) {
            flow.send(event)
        }
    }

    fun <T : Any> subscribe(clazz: KClass<T>): EventSubscription<T> {
        val subscription = Subscription<T>(clazz = clazz)
        subscriptions.add(subscription)
        return subscription
    }
}
