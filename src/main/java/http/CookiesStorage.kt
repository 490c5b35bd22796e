package http

/**
 * Cookie storage of an HttpClient, kept per host.
 */
interface CookiesStorage {
    fun get(host: String): List<StoredCookie>

    fun put(origin: String, entries: List<StoredCookie>)
}
