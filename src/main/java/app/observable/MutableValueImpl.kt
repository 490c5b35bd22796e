/*
 * Holds one value that changes only through update. Update applies a transform under the object's
 * lock and calls the optional change listener synchronously with the old and new values. It then
 * posts the new value to each subscriber on that subscriber's own Dispatcher. Each subscriber is
 * wrapped with its dispatcher, and removing one clears the wrapper's listener, so tasks already
 * posted deliver nothing.
 */
package app.observable

import app.thread.Dispatcher

class MutableValueImpl<T>(
        value: T,
        private val listener: ((T, T) -> Unit)?,
        private val schedulerProvider: () -> Dispatcher) : MutableValue<T> {

    private val subscribers = mutableListOf<Subscriber<T>>()
    private var value: T = value
    private var notifying = false

    override fun update(transform: (T) -> T): Boolean {
        synchronized(this) {
            // The flag is set only while the listener runs. Because the JVM lock is reentrant, a
            // listener that calls update on the same thread reaches this check instead of
            // deadlocking.
            if (notifying) {
                throw AssertionError("Nested changes are not allowed")
            }
            val old = value
            val newValue = transform(old)
            // This compares identity, not equals, so a transform that returns an equal but
            // distinct object still counts as a change and notifies.
            if (old === newValue) {
                return false
            }
            this.value = newValue
            notifying = true
            try {
                listener?.invoke(old, newValue)
            } finally {
                notifying = false
            }

            subscribers.forEach {
                val subscriber = it
                it.scheduler.post {
                    subscriber.listener?.onEvent(newValue)
                }
            }
        }
        return true
    }

    override fun addObserver(subscriber: Observer<T>) = addObserverWithContext(subscriber, schedulerProvider())

    override fun removeObserver(subscriber: Observer<T>): Unit = synchronized(this) {
        subscribers.removeAll {
            if (it.listener == subscriber) {
                it.listener = null
                true
            } else {
                false
            }
        }
    }

    override fun addObserverWithContext(subscriber: Observer<T>, scheduler: Dispatcher) {
        val value: T
        val wrapper: Subscriber<T>
        synchronized(this) {
            // Adding an observer that is already present does nothing and makes no second initial
            // post.
            if (subscribers.any { it.listener == subscriber }) {
                return
            }
            wrapper = Subscriber(subscriber, scheduler)
            subscribers.add(wrapper)
            value = this.value
            // Posted under the lock; a new subscriber first receives the value current at
            // registration.
            scheduler.post {
                wrapper.listener?.onEvent(value)
            }
        }
    }

    private class Subscriber<T>(
            @Volatile
            var listener: Observer<T>?,
            val scheduler: Dispatcher)
}
