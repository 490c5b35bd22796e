/*
 * Holds a private concurrent cache keyed by functions, and a fail helper.
 */
package app.registry

import java.util.concurrent.ConcurrentHashMap

object Registry {
    private val cache = ConcurrentHashMap<Function0<*>, Any>()
    /**
     * error throws IllegalStateException, so this never returns.
     */
    fun fail(message: String = "should not be called"): Nothing = error(message)
}
