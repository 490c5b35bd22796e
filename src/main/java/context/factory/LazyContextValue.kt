/*
 * Caches the first result of a resolver in a volatile field that is checked without a lock and
 * then again under one, so concurrent first callers don't each run the resolver.
 */
package context.factory

internal class LazyContextValue<T>(private val resolver: (Scope2, ContextParams) -> T) : Provider<T> {
    companion object Sentinels {
        // Marks a value that has not been resolved yet
        object Uninitialized
    }

    override fun resolve(scope: Scope2, params: ContextParams): T {
        @Suppress("UNCHECKED_CAST")
        var current = value as? T
        // Fast path: any stored value other than the sentinel, null included, is returned without
        // locking.
        if (current !== Sentinels.Uninitialized) {
            return current as T
        }

        return synchronized(this) {
            var resolved = value as? T
            // Re-checked because another thread may have stored a value while this one waited; if
            // the resolver throws, the sentinel stays and a later call retries.
            if (resolved === Sentinels.Uninitialized) {
                resolved = resolver.invoke(scope, params)
                value = resolved
            }
            resolved as T
        }
    }

    @Volatile
    private var value: Any? = Sentinels.Uninitialized
}
