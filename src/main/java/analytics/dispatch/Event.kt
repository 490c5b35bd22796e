/*
 * Closed set of events: two singletons and a named one.
 */
package analytics.dispatch

sealed class Event {
    object EmptyEvent: Event()

    object Completed: Event()

    class NamedEvent(val name: String): Event()
}
