/*
 * Declares the client contract: blocking requests return the body as a String, as an object
 * deserialized by KClass, or through a TypeWrapper for generic types. Callback-based async
 * variants also exist, one taking a request provider. The nested Builder pairs nullable setters
 * with fluent methods that call them and return the builder, so settings can be chained before
 * build.
 */
package http

import com.zalsavel.android.serialization.JsonDeserializer
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.reflect.KClass

interface HttpClient {
    fun newBuilder(): Builder
    fun executeRequest(request: Request): Response<String>
    fun <T : Any> executeRequest(request: Request, kClass: KClass<T>): Response<T>
    fun <T> executeRequest(request: Request, typeWrapper: JsonDeserializer.TypeWrapper<T>): Response<T>
    fun executeRequestAsync(request: Request, onSuccess: (Response<String>) -> Unit, onError: (Throwable) -> Unit)
    fun executeRequestAsync(requestProvider: () -> Request, onSuccess: (Response<String>) -> Unit, onError: (Throwable) -> Unit)
    val interceptors: List<Interceptor>
    val connectTimeout: Long
    val readTimeout: Long
    val cookiesStorage: CookiesStorage?
    val sslSocketFactory: SSLSocketFactory?
    val trustManager: X509TrustManager?

    interface Builder {
        // The list is mutable so that addInterceptor can append to it, keeping interceptors in the
        // order they were added.
        val interceptors: MutableList<Interceptor>
        fun setConnectTimeout(value: Long?)
        fun setReadTimeout(value: Long?)
        fun setCookiesStorage(value: CookiesStorage?)
        // This is the chaining form of setAuthenticator; the client interface exposes no
        // authenticator property to read it back.
        fun authenticator(authenticator: Authenticator) : Builder = apply { setAuthenticator(authenticator) }
        fun setAuthenticator(authenticator: Authenticator?)
        fun setSslSocketFactory(value: SSLSocketFactory?)
        fun setTrustManager(value: X509TrustManager?)
        fun build(): HttpClient

        fun withReadTimeout(value: Long): Builder = apply { setReadTimeout(value) }
        fun withConnectTimeout(value: Long): Builder = apply { setConnectTimeout(value) }

        fun addInterceptor(interceptor: Interceptor): Builder = apply { interceptors.add(interceptor) }

        fun withCookiesStorage(value: CookiesStorage): Builder = apply { setCookiesStorage(value) }

        // Sets the factory and the trust manager in one call, so neither TLS setting is configured
        // without the other.
        fun withSslSocketFactory(factory: SSLSocketFactory, trustManager: X509TrustManager): Builder =
            apply {
                setSslSocketFactory(factory)
                setTrustManager(trustManager)
            }
    }

    companion object
}
