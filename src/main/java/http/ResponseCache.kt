package http

/**
 * Cookie storage of an HttpClient, kept per host.
 */
interface ResponseCache {
    fun get(host: String): List<CacheEntry>

    fun put(origin: String, entries: List<CacheEntry>)
}
