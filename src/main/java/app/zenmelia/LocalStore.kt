package app.zenmelia

/** What a meter session keeps: how long it waits for the meter, and how it is connected. */
interface LocalStore {
    fun getTimeoutMillis(): Long

    fun getStore(): StoreState
}

/** How the meter session is connected. */
enum class StoreState { Simple }
