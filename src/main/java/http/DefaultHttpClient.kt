/*
 * Sends HTTP requests over HttpURLConnection, passing each call through an interceptor chain whose
 * final element does the network exchange. executeRequest builds an InterceptorChain over the
 * interceptors list, and init appends a NetworkInterceptor at the end of that list. That
 * interceptor calls performRequest, which configures the connection, sends headers, cookies and
 * body, reads the response, stores cookies, and retries through the authenticator on 401. The
 * typed overloads deserialize the string body, and the async variants run the same call on the
 * executor. Builder gathers the settings and defaults both timeouts to 15000 ms.
 */
package http

import com.zalsavel.android.serialization.JsonDeserializer
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.Executor
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.reflect.KClass

class DefaultHttpClient(
    private val connectTimeoutMillis: Long,
    private val readTimeoutMillis: Long,
    override val interceptors: MutableList<Interceptor>,
    override val sslSocketFactory: SSLSocketFactory?,
    override val trustManager: X509TrustManager?,
    override val cookiesStorage: CookiesStorage?,
    private val authenticator: Authenticator?,
    private val jsonDeserializer: JsonDeserializer = JsonDeserializer.create(),
    private val executor: Executor = executorLazy.value,
    private val connectionFactory: (Request) -> HttpURLConnection = { request ->
        val connection = URL(request.url.toUrlString()).openConnection() as HttpURLConnection
        if (connection is HttpsURLConnection && sslSocketFactory != null && trustManager != null) {
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf(trustManager), SecureRandom())
            // The custom socket factory is applied only to HTTPS connections, and only when both
            // the socket factory and the trust manager are set; otherwise the connection keeps its
            // default factory.
            connection.sslSocketFactory = sslSocketFactory
        }
        connection
    }
) : HttpClient {

    init {
        // Runs at construction, so every client ends with exactly one NetworkInterceptor at the
        // tail of its list.
        installNetworkInterceptor()
    }

    private fun installNetworkInterceptor() {
        // Builder(httpClient) copies the old client's interceptors, including its
        // NetworkInterceptor, which is an inner instance bound to that old client and its
        // settings. Removing it here stops requests from going through the old client's
        // performRequest.
        interceptors.removeAll { it is NetworkInterceptor }
        interceptors.add(NetworkInterceptor())
    }

    class Builder() : HttpClient.Builder {
        /**
         * build passes a copy of this list, so editing the builder later does not change clients
         * it has already built.
         */
        override val interceptors: MutableList<Interceptor> = mutableListOf()
        private var connectTimeoutMillis: Long? = null
        private var readTimeoutMillis: Long? = null
        private var sslSocketFactory: SSLSocketFactory? = null
        private var trustManager: X509TrustManager? = null
        private var cookiesStorage: CookiesStorage? = null
        private var authenticator: Authenticator? = null

        // Copies the timeouts, interceptors, SSL settings and cookie storage of an existing client
        constructor(httpClient: HttpClient) : this() {
            connectTimeoutMillis = httpClient.connectTimeout
            readTimeoutMillis = httpClient.readTimeout
            // The copied list includes the source client's NetworkInterceptor; the new client's
            // init replaces it.
            interceptors.addAll(httpClient.interceptors)
            sslSocketFactory = httpClient.sslSocketFactory
            trustManager = httpClient.trustManager
            cookiesStorage = httpClient.cookiesStorage
        }

        /**
         * A null value is replaced by the 15000 ms default in build.
         */
        override fun setConnectTimeout(connectTimeout: Long?) {
            connectTimeoutMillis = connectTimeout
        }

        override fun setReadTimeout(readTimeout: Long?) {
            readTimeoutMillis = readTimeout
        }

        override fun setSslSocketFactory(sslSocketFactory: SSLSocketFactory?) {
            this.sslSocketFactory = sslSocketFactory
        }

        override fun setTrustManager(trustManager: X509TrustManager?) {
            this.trustManager = trustManager
        }

        override fun setCookiesStorage(cookiesStorage: CookiesStorage?) {
            this.cookiesStorage = cookiesStorage
        }

        override fun setAuthenticator(authenticator: Authenticator?) {
            this.authenticator = authenticator
        }

        override fun build(): HttpClient {
            return DefaultHttpClient(
                connectTimeoutMillis ?: 15000L,
                readTimeoutMillis ?: 15000L,
                interceptors.toMutableList(),
                sslSocketFactory,
                trustManager,
                cookiesStorage,
                authenticator
            )
        }
    }

    override fun newBuilder(): HttpClient.Builder {
        return Builder(this)
    }

    override val connectTimeout: Long
        get() = connectTimeoutMillis

    override val readTimeout: Long
        get() = readTimeoutMillis

    // Performs one exchange and links the results through priorResponse. For example, a 401
    // followed by an authenticated 200 returns the 200 response with priorResponse set to the 401
    // response. The recursion continues until a response is not 401 or the authenticator returns
    // null.
    private fun performRequest(request: Request, oldResponse: Response<String>?): Response<String> {
        val isHttps = request.url.scheme == "https"
        if (isHttps && sslSocketFactory != null && trustManager != null) {
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf(trustManager), SecureRandom())
        }

        // A new CookieJar and CookieManager are made for each request around the shared
        // cookiesStorage. ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the
        // responding host.
        val cookieJar = cookiesStorage?.let { CookieJar(cookiesStorage) }
        val cookieManager = cookieJar?.let { CookieManager(it, CookiePolicy.ACCEPT_ORIGINAL_SERVER) }

        val response = connectionFactory(request)
            .apply {
                this.doInput = true
                this.doOutput = hasRequestBody(request)
                this.instanceFollowRedirects = true

                this.requestMethod = request.method.value
                // HttpURLConnection takes int timeouts, so the Long millisecond values are
                // narrowed with toInt.
                this.connectTimeout = connectTimeoutMillis.toInt()
                this.readTimeout = readTimeoutMillis.toInt()
                this.useCaches = true
            }.apply {
                // Copy provided headers to `HttpURLConnection` request
                for ((header, headerValues) in request.headers) {
                    // Several values are joined into one header, so ["a","b"] is sent as "a,b".
                    // setRequestProperty replaces any earlier value for the same key.
                    setRequestProperty(header, headerValues.joinToString(","))
                }

                // Cookie headers are set after the request headers, so a Cookie header supplied in
                // the request is replaced by the stored cookies for this URL.
                cookieManager?.get(url.toURI(), emptyMap<String, List<String>>())?.forEach { (key, value) ->
                    setRequestProperty(key, value.joinToString(","))
                }

                // Setup request body
                request.body?.apply {
                    // Headers must be set before the output stream is opened, so Content-Length
                    // comes before the copy.
                    setRequestProperty("Content-Length", contentLength.toString())
                    // use closes the request body stream after it has been copied into the
                    // connection.
                    stream.use { it.copyTo(outputStream) }
                }
            }.let { connection ->
                val responseCode = connection.responseCode
                // Only 2xx responses are read from inputStream, because HttpURLConnection throws
                // from inputStream on error codes. Other codes leave body null and read
                // errorStream into message.
                val isSuccess = responseCode in 200..299

                // Get response body
                val body = if (isSuccess) readStream(connection.inputStream) else null
                // Get error message
                val message = if (isSuccess.not()) readStream(connection.errorStream) else null

                // connection.url is the final URL after redirects, so received cookies are stored
                // against the host that actually responded before the jar persists them.
                cookieManager?.put(connection.url.toURI(), connection.headerFields)
                cookieJar?.persist()

                Response(
                    code = responseCode,
                    body = body,
                    message = message,
                    headers = Headers().apply {
                        putAll(connection.headerFields)
                    },
                    request = request,
                    priorResponse = oldResponse
                )
            }

        // Only a 401 status asks the authenticator for a retry request.
        val authRequest = buildAuthRequest(response)

        return if (authRequest != null) {
            performRequest(authRequest, response)
        } else {
            response
        }
    }

    private fun buildAuthRequest(response: Response<*>): Request? {
        return if (response.code == 401) {
            authenticator?.authenticate(response)
        } else null
    }

    // Runs synchronously on the caller's thread, and I/O failures propagate as exceptions.
    override fun executeRequest(request: Request): Response<String> {
        return InterceptorChain(
            interceptors = interceptors,
            request = request
        ).proceed(request)
    }

    // Only a non-null body is deserialized; message and headers are passed through unchanged, so
    // non-2xx responses carry a null typed body.
    override fun <T> executeRequest(request: Request, responseBodyTypeWrapper: JsonDeserializer.TypeWrapper<T>): Response<T> {
        return executeRequest(request).let { response ->
            Response(
                code = response.code,
                body = response.body?.let {
                    jsonDeserializer.deserialize(responseBodyString = it, typeWrapper = responseBodyTypeWrapper)
                },
                message = response.message,
                headers = response.headers,
                request = request,
                priorResponse = response.priorResponse
            )
        }
    }

    override fun <T : Any> executeRequest(request: Request, responseBodyType: KClass<T>): Response<T> {
        return executeRequest(request).let { response ->
            Response(
                code = response.code,
                body = response.body?.let {
                    jsonDeserializer.deserialize(responseBodyString = it, responseBodyType = responseBodyType)
                },
                message = response.message,
                headers = response.headers,
                request = request,
                priorResponse = response.priorResponse
            )
        }
    }

    // requestFactory runs on the executor thread, so exceptions thrown while building the request
    // also reach onFailure.
    override fun executeRequestAsync(
        requestFactory: () -> Request,
        onResponse: (Response<String>) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        executor.execute {
            try {
                onResponse(
                    executeRequest(requestFactory())
                )
            } catch (e: Throwable) {
                // This also catches exceptions thrown by onResponse itself, so onFailure can run
                // after onResponse has already been called.
                onFailure(e)
            }
        }
    }

    override fun executeRequestAsync(
        request: Request,
        onResponse: (Response<String>) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        executor.execute {
            try {
                onResponse(
                    executeRequest(request)
                )
            } catch (e: Throwable) {
                onFailure(e)
            }
        }
    }

    // Declared as an inner class so it calls this client's performRequest with this client's
    // timeouts, cookies and authenticator.
    inner class NetworkInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response<String> {
            return performRequest(chain.request, null)
        }
    }

    /* Util */

    private fun readStream(stream: InputStream?): String? {
        // readLines strips line terminators and the lines are joined with "", so "a\nb" becomes
        // "ab". A null stream yields null.
        return stream?.let { BufferedReader(InputStreamReader(it)) }?.use { reader ->
            reader.readLines().joinToString("")
        }
    }

    private fun hasRequestBody(request: Request): Boolean {
        // Only POST and PUT enable output on the connection.
        return request.method === HttpMethod.POST || request.method === HttpMethod.PUT
    }
}
