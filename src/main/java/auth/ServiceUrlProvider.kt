/*
 * Keeps a table from service keys to lists of URL strings, loaded from the environment's lookup
 * endpoint, and turns those lists into ServiceUrls when asked. start collects the session flow
 * and, for each logged-in session, reloads the "serviceurls" map; stop cancels that collection.
 * refreshServices makes the table match the response, while refreshBaseUrls only adds or
 * overwrites keys. fetchServiceUrls reads the table and caches the parsed result per key, falling
 * back to older cached results or the environment's fallback URLs. Both refresh methods share
 * fetchServiceMap, which turns OkHttp's callback call into a suspending one.
 */
package auth

import app.diagnostics.Loggable
import app.diagnostics.logDebug
import app.diagnostics.logError
import app.diagnostics.logInfo
import app.diagnostics.logWarning
import app.http.HttpResponse2
import app.http.defaultJson
import com.zalsavel.android.auth.model.ServiceUrl
import com.zalsavel.android.auth.BackendEnvironment
import com.zalsavel.android.auth.model.ServiceUrls
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.plus
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.serializer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ServiceUrlProvider(
    private val environment: BackendEnvironment,
    private val states: Flow<Session>,
    private val httpClient: OkHttpClient
) : Loggable, ServiceUrlsSource, ServiceLifecycle {

    private var job: Job? = null
    /**
     * Parsed ServiceUrls per upper-cased key, stored with the string list they were built from so
     * a changed list can be spotted and reparsed.
     */
    private val cachedUrls: MutableMap<String, ServiceUrlsCache> = ConcurrentHashMap()
    private val lookupTable: MutableMap<String, List<String>> = ConcurrentHashMap()

    override fun start() {
        // Cancels any earlier collection, so calling start twice leaves just one running job.
        job?.cancel()
        job = FilteredUrlFlow(states).onEach {
            try {
                refreshServices(httpClient)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logError("Service refresh failed", e)
            }
        }.launchIn(ScopeProvider.scope() + Dispatchers.Default)
    }

    override fun stop() {
        job?.cancel()
        job = null
    }

    override suspend fun refreshServices(client: OkHttpClient) {
        logInfo("Refreshing service Urls")
        val url = environment.serviceLookupUrl.toHttpUrl().newBuilder()
            .addPathSegment("serviceurls")
            .build()
        val request = Request.Builder().url(url).get().build()
        supervisorScope {
            val response = fetchServiceMap(request, client)
            logDebug("Result from service -> $response")
            // A non-2xx response leaves the table as it was.
            if (response.code in 200..299) {
                val body = response.body!!
                // Removing keys missing from the body before putAll makes the table mirror the
                // response: a table of {A, B} and a body of {B, C} end as {B, C}.
                lookupTable.keys.retainAll(body.keys)
                lookupTable.putAll(body)
            } else {
                logWarning("Error fetching service urls: ${response.code}")
                logDebug("Error fetching service urls: ${response.rawBody}")
            }
            logDebug("Refreshed service Urls - $response")
        }
    }

    override suspend fun refreshBaseUrls(client: OkHttpClient) {
        logInfo("Refreshing base Urls")
        val url = environment.serviceLookupUrl.toHttpUrl().newBuilder()
            .addPathSegment("baseurls")
            .build()
        val request = Request.Builder().url(url).get().build()
        supervisorScope {
            val response = fetchServiceMap(request, client)
            logDebug("Result from service -> $response")
            if (response.code in 200..299) {
                // Unlike refreshServices this only merges: a table of {A, B} and a body of {B, C}
                // end as {A, B, C}, with B replaced.
                if (response.body != null) {
                    response.body.forEach {
                        lookupTable[it.key] = it.value
                    }
                }
            } else {
                logWarning("Error fetching service urls: ${response.code}")
                logDebug("Error fetching service urls: ${response.rawBody}")
            }
            logDebug("Refreshed base Urls - $response")
        }
    }

    override fun fetchServiceUrls(key: String): Result<ServiceUrls> {
        // Upper-cases with the root locale so the result does not depend on the device locale.
        val normalizedKey = key.uppercase(Locale.ROOT)
        logDebug("Searching urls for key: '$key' and found: ${lookupTable[normalizedKey]}")
        val entry = lookupTable[normalizedKey]
        if (entry != null) {
            val cachedEntry = cachedUrls[normalizedKey]
            // Reparses when nothing is cached or the stored list differs in size or contents: a
            // cached [x, y] against a new [x, y, z] fails containsAll and is rebuilt.
            if (cachedEntry == null || !cachedEntry.scopes.containsAll(entry) || cachedEntry.scopes.size != entry.size) {
                val urls = ServiceUrls.create(entry.map { ServiceUrl.parse(it) })
                cachedUrls[normalizedKey] = ServiceUrlsCache(entry, urls)
                return Result.success(urls)

            }
            return Result.success(cachedEntry.urls)
        }
        // Reached only when the key is absent from the table.
        return resolveUrls(normalizedKey)
    }

    private fun resolveUrls(key: String): Result<ServiceUrls> {
        // A key that refreshServices has since removed from the table can still be served from an
        // earlier parse here.
        val entry = cachedUrls[key]?.urls
        if (entry != null) {
            return Result.success(entry)
        }

        // Used only when neither the table nor the cache has the key; otherwise the lookup fails
        // with IllegalArgumentException.
        val fallbackEntry = environment.fallbackUrls[key]
        if (fallbackEntry != null) {
            return Result.success(fallbackEntry)
        }

        return Result.failure(IllegalArgumentException("No url for service: $key"))
    }

    // Passes on only logged-in sessions from the source flow.
    private class FilteredUrlFlow(
        private val source: Flow<Session>
    ) : Flow<Session.LoggedIn> {
        @InternalCoroutinesApi
        override suspend fun collect(collector: FlowCollector<Session.LoggedIn>) {
            // Wraps the downstream collector so each session passes through the filter below.
            source.collect(FilteredUrlCollector(collector))
        }
    }

    private class FilteredUrlCollector(private val target: FlowCollector<Session.LoggedIn>) :
        FlowCollector<Session> {
        override suspend fun emit(value: Session) {
            // Other session states are dropped, so a refresh runs only on logged-in sessions.
            if (value is Session.LoggedIn) {
                target.emit(value)
            }
        }

    }

    /**
     * Suspends until the enqueued call completes: an IOException resumes the caller with that
     * exception, and a response resumes it with an HttpResponse2.
     */
    private suspend fun fetchServiceMap(
        request: Request,
        client: OkHttpClient
    ) = suspendCancellableCoroutine<HttpResponse2<Map<String, List<String>>>> { continuation ->
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                logError("onFailure", e)
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // runCatching sends a JSON decoding error to the caller as an exception instead of
                // throwing it on OkHttp's callback thread.
                continuation.resumeWith(kotlin.runCatching {
                    // A missing body becomes an empty string, so rawBody is never null.
                    val rawBody = response.body?.string().orEmpty()
                    HttpResponse2(
                        response.code,
                        response.message,
                        response.headers.map { "${it.first}: ${it.second}" },
                        rawBody,
                        rawBody.takeIf { response.code in 200..299 }
                            ?.let { defaultJson.decodeFromString(serializer<Map<String, List<String>>>(), it) }
                    )
                })
            }
        })
    }



}
