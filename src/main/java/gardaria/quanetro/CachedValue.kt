/*
 * Holds one value that onUpdate builds from the previous value, stamping each assignment so age
 * gives milliseconds since then. get and fetch always call onUpdate; getOrPut with its default
 * returns a stored non-null value instead.
 */
package gardaria.quanetro

class CachedValue<T>(private val maxAge: Long = 0L, private val onUpdate: suspend (info: T?) -> T) {

    private var updatedAt: Long = 0

    var value: T? = null
        set(value) {
            field = value
            // Any assignment, null included, restarts age at zero.
            updatedAt = System.currentTimeMillis()
        }

    /**
     * Before the first assignment updatedAt is 0, so age equals the current epoch milliseconds.
     */
    val age: Long
        get() = System.currentTimeMillis() - updatedAt

    suspend fun getOrPut(force: Boolean = true): T {
        return getOrPutOrNull(force)
            ?: error("Cache is not initialized")
    }

    // With [forced] set, a value already cached is returned without calling onUpdate
    suspend fun getOrPutOrNull(forced: Boolean): T? {
        val value = this.value

        if (forced && value != null) {
            return value
        }

        return onUpdate(value)
            .also { this.value = it }
    }

    suspend fun get(): T {
        return getOrPut(force = false)
    }

    suspend fun fetch(): T? {
        return getOrPutOrNull(forced = false)
    }
}
