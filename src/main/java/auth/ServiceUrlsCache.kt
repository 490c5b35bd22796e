/*
 * Pairs a list of scopes with the service URLs fetched for them. Equality and hash cover both
 * fields, and the scope list is compared in order.
 */
package auth

import com.zalsavel.android.auth.model.ServiceUrls

internal class ServiceUrlsCache(
  val scopes: List<String>,
  val urls: ServiceUrls,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ServiceUrlsCache) return false

    if (scopes != other.scopes) return false
    if (urls != other.urls) return false

    return true
  }

  override fun hashCode(): Int {
    var result = scopes.hashCode()
    result = 31 * result + urls.hashCode()
    return result
  }

  override fun toString(): String {
    return "ServiceUrlsCache(list=$scopes, urls=$urls)"
  }
}
