/*
 * Fetches the user config by POSTing this app's client info as JSON to the Api service's
 * configdata path, and keeps the latest result in an observable value. start collects the session
 * flow in this module's scope: a session that is not logged in clears the config and sets the auth
 * LiveData to Loading, while a logged-in session triggers a fetch and publishes a LoggedIn state
 * built from the fetched user info. getUserConfig and getUserConfigAsync run the same fetch on
 * demand, blocking or on the scope, and also write their result into the observable. stop cancels
 * the scope, which ends the session collection and any async fetch still running there.
 */
package auth

import androidx.lifecycle.MutableLiveData
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.getOrNull
import com.zalsavel.android.serialization.JsonSerializer
import com.torlatro.android.entities.UserConfig
import app.diagnostics.Loggable
import app.diagnostics.logDebug
import app.diagnostics.logError
import app.diagnostics.logWarning
import dto.UserConfigMapper
import dto.UserInfoHolderResponse
import http.HttpResponse
import app.http.NetworkClientFactory
import http.defaultJson
import app.sdk.info.AppInfo
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.serializer
import lifecycle.CoroutineScopes
import lifecycle.Service2 as Service
import app.observable.MutableValue
import app.observable.Observable
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import service.ServiceEndpoint
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class MerchantConfigModule(
    private val sessionStore: TokenProvider,
    private val httpClient: NetworkClientFactory,
    private val environment: ServiceUrlsSource,
    private val authTokenStore: AppInfo,
    private val authStateLiveData: MutableLiveData<AuthState2>
) : MerchantConfigProvider, Service, Loggable {
    /**
     * Shared by the session collection in start and by getUserConfigAsync, and cancelled in stop.
     */
    private val scope = CoroutineScopes.create("MerchantConfig")
    /**
     * Holds null before the first fetch, after a logout, and after any failed fetch, so observers
     * cannot tell these cases apart.
     */
    private val userConfigState = MutableValue.create<UserConfig?>(null)

    override fun getUserConfigState(): Observable<UserConfig?> = userConfigState

    private suspend fun refreshUserConfig(): UserConfig? {
        logWarning("Refreshing user config")
        // If the Api endpoint lookup fails or has no value, no request is made and the refresh
        // yields null.
        val url = environment.getServiceUrls(ServiceEndpoint.Api.key)
            .getOrNull()?.let { urls ->
                urls.current.baseUrl.toHttpUrl()
                    .newBuilder()
                    .addPathSegments(listOf("resources", "mobile", "configdata").joinToString("/"))
                    .build()
            } ?: return null

        val mediaType = "application/json; charset=utf8".toMediaType()
        val clientInfo = authTokenStore.toClientInfo()

        val requestBody = JsonSerializer.serializeToString(clientInfo)
            .toByteArray(Charsets.UTF_8)
            .let { it.toRequestBody(mediaType) }

        logWarning("Calling url: $url")

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        // runCatching turns every exception from enqueueConfigRequest into a failure, including
        // the IOException raised for non-2xx statuses, so callers only see null.
        return supervisorScope {
            val result = runCatching {
                enqueueConfigRequest(request, httpClient.getClientConfig())
            }

            if (result.isFailure) {
                logError("refreshConfig is failure: ${result.asFailure()}")
                return@supervisorScope null
            }

            val response = result.getOrNull()

            logDebug("user config result -> ${response?.body}")

            // On success the body is the mapped UserConfig, because enqueueConfigRequest only
            // resumes normally after mapping a 2xx response.
            if (response != null && response.code in 200..299) {
                return@supervisorScope response.body!!
            }

            logError("Error refreshing tokens: ${response?.rawBody}")

            null
        }
    }

    /**
     * Enqueues the request and maps a successful response body to a [UserConfig].
     */
    private suspend fun enqueueConfigRequest(
        request: Request,
        client: OkHttpClient
    ): HttpResponse<UserConfig> {
        // Bridges OkHttp's callback into this suspend call. Each of the four outcomes resumes the
        // continuation exactly once: transport failure, non-2xx status, a decoding or mapping
        // exception, or success.
        return suspendCancellableCoroutine<HttpResponse<UserConfig>> { continuation ->
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    logWarning("onFailure")
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    logWarning("onResponse")
                    try {
                    // A missing body becomes an empty string. For a 2xx status, decoding that
                    // empty string throws, and the catch below reports it as the failure.
                    val json = response.body?.string() ?: ""

                    val httpResponse = HttpResponse(
                        code = response.code,
                        message = response.message,
                        headers = response.headers.map { "${it.first}: ${it.second}" },
                        rawBody = json,
                        body = if (response.code in 200..299) {
                            defaultJson().decodeFromString(serializer<UserInfoHolderResponse>(), json)
                        } else {
                            null
                        }
                    )
                    // A non-2xx status becomes an IOException whose message is the raw response
                    // text.
                    if (httpResponse.code !in 200..299) {
                        continuation.resumeWithException(IOException(httpResponse.rawBody))
                        return
                    }

                    // A 2xx response without userInfo throws here, and the catch below reports it
                    // as the failure.
                    val userConfig = UserConfigMapper().map(httpResponse.body?.userInfo!!)
                    continuation.resume(httpResponse.withBody(userConfig))
                    } catch (e: Exception) {
                        continuation.resumeWithException(e)
                    }
                }
            })
        }
    }

    /**
     * Blocks the calling thread until the request finishes. The result is stored even when it is
     * null, so a failed fetch also clears any earlier config.
     */
    override fun getUserConfig(): Result<UserConfig> = runBlocking {
        refreshUserConfig().also { config ->
            logWarning("## Updating with config -> $config")
            userConfigState.update { config }
        }?.let { Result.success(it) } ?: Result.failure(Error("Could not retrieve user config"))
    }

    /**
     * Runs the same fetch and store as getUserConfig, but inside scope, and invokes the callback
     * from that coroutine.
     */
    override fun getUserConfigAsync(callback: (Result<UserConfig>) -> Unit) {
        scope.launch {
            refreshUserConfig().also { config ->
                logWarning("## Updating with config -> $config")
                userConfigState.update { config }
            }?.let { callback(Result.success(it)) }
                ?: callback(Result.failure(Error("Could not retrieve user config")))
        }
    }

    /**
     * onEach suspends during the fetch, so each session value is fully handled before the next one
     * is processed.
     */
    override fun start() {
        sessionStore.sessionFlow()
            .onEach { session: Session ->
                if (session !is Session.LoggedIn) {
                    logWarning("## Clearing user config.")
                    userConfigState.update { null }
                    // The comparison avoids re-notifying observers with an equal value. setValue
                    // is LiveData's main-thread setter, so this collector must run on the main
                    // thread.
                    if (authStateLiveData.value != AuthState2.Loading) authStateLiveData.setValue(AuthState2.Loading)
                } else {
                    refreshUserConfig().also { config ->
                        logWarning("## Updating with config -> $config")
                        userConfigState.update { config }
                    }?.let {
                        // A failed fetch skips this step, so the auth state keeps its previous
                        // value, such as Loading.
                        val authState = AuthState2.LoggedIn(it.userInfo.toLoggedInUser())
                        if (authStateLiveData.value != authState) authStateLiveData.setValue(
                            authState
                        )
                    }
                }
            }
            .launchIn(scope)
    }

    override fun stop() {
        logDebug("## Stop")
        // This only cancels work in scope. A blocking getUserConfig call runs in runBlocking and
        // is not affected.
        scope.coroutineContext.cancel()
    }
}
