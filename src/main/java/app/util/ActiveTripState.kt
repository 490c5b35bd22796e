package app.util

/** One published state of the meter's active trip or shift: its data, null for none. */
data class ActiveTripState<T>(val data: T? = null)
