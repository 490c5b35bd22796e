package app.zenmelia

/** What a meter session keeps: how long it waits for the meter, and how it is connected. */
interface ConnectionConfig {
    fun getTimeoutMillis(): Long

    fun getMode(): ConnectionMode
}

/** How the meter session is connected. */
enum class ConnectionMode { Simple }
