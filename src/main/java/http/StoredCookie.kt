/*
 * Holds cookie data with an absolute expiry time in milliseconds, where -1 marks a cookie with no
 * expiry. It can report whether the cookie has expired and convert itself to a
 * java.net.HttpCookie.
 */
package http

import java.net.HttpCookie

data class StoredCookie(
    val name: String,
    val value: String,
    val expiresAt: Long,
    val domain: String?,
    val path: String?,
    val secure: Boolean
) {
    fun isExpired(): Boolean {
        // A value of -1 never expires; any other value expires once the current time passes it.
        return expiresAt != -1L && expiresAt - System.currentTimeMillis() < 0
    }

    fun toHttpCookie(): HttpCookie {
        return HttpCookie(name, value).apply {
            // A cookie expiring 30000 ms from now gets maxAge 30. The values -1 and 0 keep their
            // special meanings unchanged.
            maxAge = if (expiresAt == -1L) -1 else if (expiresAt == 0L) 0 else (expiresAt - System.currentTimeMillis()) / 1000
            domain = this@StoredCookie.domain
            path = this@StoredCookie.path
            secure = this@StoredCookie.secure
        }
    }

    override fun toString(): String {
        return "HttpCookie(name=$name, value=$value, expiresAt=$expiresAt, domain=$domain, path=$path, secure=$secure)"
    }

    companion object
}
