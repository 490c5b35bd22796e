package events

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import app.logging.LoggerFactory
import kotlin.reflect.KClass

class EventSubscriberManager {
    private val subscriptions = mutableListOf<Subscription<*>>()

    suspend fun onEvent(event: Event<Any>) {
        try {
            LoggerFactory.getLogger()
                .debug("EventSubscriberManagerImpl", "Got event! obj: ${event.obj}, managed: ${event.managed}")
            // Matching uses the exact runtime class, so subscribers to a supertype or interface of
            // the event object receive nothing.
            val dispatchedSubs = subscriptions.filter { it.clazz == event.obj::class }
            dispatchedSubs.forEach {
                LoggerFactory.getLogger().debug("EventSubscriberManagerImpl", "Send event to subscriber! ${(event.obj)}")

                (it as Subscription<Any>).dispatch(event)
            }
        } catch (e: Exception) {
            LoggerFactory.getLogger()
                .error("EventSubscriberManagerImpl", "onEvent(): Exception - $e\n${e.stackTraceToString()}")

        }
    }

    inner class Subscription<T : Any>(
        val clazz: KClass<T>,
    ) : EventSubscription<T> {
        override fun events(): ReceiveChannel<Event<T>> = flow

        /**
         * Unlimited capacity means send never suspends, and unread events pile up until the
         * subscriber reads or unsubscribes.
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
