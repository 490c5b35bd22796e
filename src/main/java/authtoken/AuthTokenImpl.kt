package authtoken

import app.http2.ApiConfig
import app.http2.AuthToken
import auth.ServiceUrlsSource
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import java.io.IOException

/**
 * Signs a service's relative URLs with the base URL the account's service URLs give for the
 * service (ApiConfig.key). A cached token keeps that base URL until invalidate; an uncached one
 * looks it up on every call. A failed lookup fails the request as a network error.
 */
class AuthTokenImpl(
    private val apiConfig: ApiConfig,
    private val environment: ServiceUrlsSource,
    private val cached: Boolean,
) : AuthToken {
    private var baseUrl: String? = null

    @Synchronized
    override fun invalidate() {
        baseUrl = null
    }

    @Synchronized
    override fun signUrl(url: String): String {
        val base = baseUrl ?: when (val urls = environment.getServiceUrls(apiConfig.key)) {
            is Success -> urls.value.current.baseUrl.also { if (cached) baseUrl = it }
            is Failure -> throw IOException("No URL for service ${apiConfig.key}", urls.error)
        }
        return if (base.endsWith("/")) base + url else "$base/$url"
    }
}
