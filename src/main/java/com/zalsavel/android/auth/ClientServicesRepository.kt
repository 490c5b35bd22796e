package com.zalsavel.android.auth

import com.zalsavel.android.auth.model.ServiceUrl
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.asSuccess
import http.HttpUrl
import http.Request
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Locale

/**
 * Where each payment service lives: the service lookup's answer (GET serviceurls, key to URLs, the
 * first in use), fetched once a session; the environment's fallback URLs for keys it lacks.
 */
internal class ClientServicesRepository(
    private val configuration: TorlatroAuth.Configuration,
    private val tokenManager: TokenManager,
) {
    @Volatile
    private var table: Map<String, ServiceUrls>? = null

    fun getServiceUrl(service: String): Result<ServiceUrls, Throwable> {
        val key = service.uppercase(Locale.ROOT)
        val urls = (table ?: runCatching { fetch() }.getOrNull())?.get(key)
            ?: configuration.backendEnvironment.fallbackUrls[key]
        return urls?.asSuccess() ?: IllegalArgumentException("No url for service: $service").asFailure()
    }

    @Synchronized
    fun fetch(): Map<String, ServiceUrls> {
        val builder = Request.Builder()
            .url(HttpUrl.parse(configuration.backendEnvironment.serviceLookupUrl.trimEnd('/') + "/serviceurls"))
        tokenManager.getAccessToken()?.let { builder.header("Authorization", "Bearer $it") }
        val response = configuration.httpClient.executeRequest(builder.build())
        check(response.isSuccessful) { "Service lookup answered ${response.code}" }
        return Json.parseToJsonElement(response.body.orEmpty()).jsonObject
            .mapKeys { it.key.uppercase(Locale.ROOT) }
            .mapValues { entry -> ServiceUrls(ServiceUrl(entry.value.jsonArray.first().jsonPrimitive.content)) }
            .also { table = it }
    }

    fun clear() {
        table = null
    }
}
