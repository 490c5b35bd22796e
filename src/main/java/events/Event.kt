package events

/** One event on the meter event bus: the object, and whether the meter marked it managed. */
data class Event<out T : Any>(val obj: T, val managed: Boolean)
