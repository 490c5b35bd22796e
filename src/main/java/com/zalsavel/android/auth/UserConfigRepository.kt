package com.zalsavel.android.auth

import com.torlatro.android.entities.UserConfig
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.exceptions.UnauthorizedException
import com.zalsavel.android.auth.repository.SyncAndCacheResult
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.runCatchingToResult
import dto.UserConfigMapper
import dto.UserInfoHolderResponse
import http.HttpMethod
import http.HttpUrl
import http.MediaType
import http.Request
import http.RequestBody
import kotlinx.serialization.json.Json
import service.ServiceEndpoint
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * The signed-in merchant's config: kept after the first fetch (POST resources/mobile/configdata on
 * the API service, with the client info), fetched again on a sync; listeners hear each new config.
 */
internal class UserConfigRepository(
    private val configuration: TorlatroAuth.Configuration,
    private val services: ClientServicesRepository,
    private val tokenManager: TokenManager,
    private val clientDataProvider: ClientDataProvider,
) {
    private val listeners = CopyOnWriteArrayList<(UserConfig) -> Unit>()
    private val json = Json { ignoreUnknownKeys = true }
    private val generation = AtomicInteger()

    @Volatile
    var cached: UserConfig? = null
        private set

    fun registerUserConfigUpdateListener(listener: (UserConfig) -> Unit) {
        listeners.add(listener)
    }

    fun unregisterUserConfigUpdateListener(listener: (UserConfig) -> Unit) {
        listeners.remove(listener)
    }

    fun getUserConfig(): Result<UserConfig, Throwable> = cached?.let { Success(it) } ?: getUserConfig(SyncAndCacheResult(false))

    fun getUserConfig(sync: SyncAndCacheResult): Result<UserConfig, Throwable> {
        if (!sync.force) cached?.let { return Success(it) }
        val gen = generation.get()
        val token = tokenManager.getAccessToken() ?: return UnauthorizedException().asFailure()
        val base = when (val urls = services.getServiceUrl(ServiceEndpoint.Api.key)) {
            is Success -> urls.value.current.baseUrl
            is Failure -> return urls
        }
        return runCatchingToResult {
            val body = json.encodeToString(ClientInfo.serializer(), clientDataProvider.getClientInfo()).toByteArray()
            val request = Request.Builder()
                .url(HttpUrl.parse(base.trimEnd('/') + "/resources/mobile/configdata"))
                .method(HttpMethod.POST)
                .body(RequestBody.create(body.inputStream(), MediaType.json(), body.size.toLong()))
                .header("Authorization", "Bearer $token")
                .build()
            val response = configuration.httpClient.executeRequest(request)
            if (response.code == 401) throw UnauthorizedException()
            check(response.isSuccessful) { "User config answered ${response.code}" }
            val holder = json.decodeFromString(UserInfoHolderResponse.serializer(), response.body.orEmpty())
            UserConfigMapper().map(holder.userInfo, holder.transactionConfig)
        }.also { result ->
            if (result is Success && gen == generation.get()) {
                cached = result.value
                listeners.forEach { it(result.value) }
            }
        }
    }

    fun clear() {
        generation.incrementAndGet()
        cached = null
    }
}
