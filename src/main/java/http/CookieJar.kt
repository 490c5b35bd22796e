/*
 * Implements CookieStore over a CookiesStorage, buffering changes per host in memory until persist
 * writes them. add records expired cookies as names to delete and live ones as values to add;
 * persist merges each host's buffer into its stored unexpired cookies, deletions first, then
 * additions, the last cookie of a name winning. get reads storage directly, so cookies added since
 * the last persist are not returned.
 */
package http

import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI

class CookieJar(private val storage: CookiesStorage) : CookieStore {
    /**
     * Domain <-> (cookies to remove, cookies to add)
     * */
    private val cookiesByHost = mutableMapOf<String, Pair<ArrayList<String>, ArrayList<StoredCookie>>>()

    fun persist() {
        for ((host, value) in cookiesByHost) {
            val cookies = storage.get(host = host).filterNot { it.isExpired() }.associateBy { it.name }.toMutableMap()

            // Deletions run before additions, so a name expired and later set again ends up
            // stored.
            value.first.forEach(cookies::remove)

            val toAdd = value.second.filterNot { it.isExpired() }.associateBy { it.name }

            cookies.putAll(toAdd)

            storage.put(
                origin = host,
                entries = cookies.values.toList(),
            )
        }
    }

    override fun add(uri: URI, cookie: HttpCookie) {
        val cookies = cookiesByHost.getOrPut(uri.host) { arrayListOf<String>() to arrayListOf<StoredCookie>() }

        if (cookie.hasExpired()) {
            // An expired cookie both schedules deletion of the stored one and cancels any pending
            // add of that name.
            cookies.first += cookie.name
            cookies.second.removeAll { it.name == cookie.name }
        } else {
            cookies.second += cookie.toStoredCookie()
        }
    }

    private fun HttpCookie.toStoredCookie(): StoredCookie {
        // A non-positive maxAge is kept as is, such as -1 for a session cookie; otherwise it
        // becomes an absolute time in milliseconds, so maxAge 3600 gives now plus 3,600,000.
        val expires = if (maxAge <= 0L) {
            maxAge
        } else {
            System.currentTimeMillis() + (maxAge * 1000L)
        }

        return StoredCookie(name, value, expires, domain, path, secure)
    }

    override fun get(uri: URI): MutableList<HttpCookie> {
        return storage.get(host = uri.host)
            .filterNot { it.isExpired() }
            .map { it.toHttpCookie() }
            .toMutableList()
    }

    override fun getCookies(): MutableList<HttpCookie> {
        throw AssertionError("Current implementation should never call this method")
    }

    override fun getURIs(): MutableList<URI> {
        throw AssertionError("Current implementation should never call this method")
    }

    override fun remove(uri: URI?, cookie: HttpCookie): Boolean {
        throw AssertionError("Current implementation should never call this method")
    }

    override fun removeAll(): Boolean {
        throw AssertionError("Current implementation should never call this method")
    }
}
