package com.zalsavel.android.auth

import com.zalsavel.android.auth.exceptions.UnauthorizedException
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.runCatchingToResult
import http.HttpMethod
import http.HttpUrl
import http.Request
import http.Response
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Calls the OAuth server's token endpoints through the configured HTTP client. */
internal class OAuthClient(private val configuration: TorlatroAuth.Configuration) {
    private val baseUrl get() = configuration.backendEnvironment.oauthUrl.trimEnd('/')

    fun post(path: String, fields: Map<String, String>, accessToken: String? = null): Response<String> {
        val builder = Request.Builder()
            .url(HttpUrl.parse("$baseUrl/$path"))
            .method(HttpMethod.POST)
            .buildBody { fields.forEach { (key, text) -> addField { name = key; value = text } } }
        accessToken?.let { builder.header("Authorization", "Bearer $it") }
        return configuration.httpClient.executeRequest(builder.build())
    }

    fun json(response: Response<String>): JsonObject {
        if (response.code == 400 || response.code == 401) throw UnauthorizedException("${response.code}: ${response.body}")
        check(response.isSuccessful) { "OAuth server answered ${response.code}" }
        return Json.parseToJsonElement(response.body.orEmpty()).jsonObject
    }

    /** Trades a sign-in's authorization code (with its PKCE verifier) for tokens. */
    fun exchangeCode(code: String, verifier: String): Result<OAuthTokens, Throwable> = runCatchingToResult {
        tokens(post("token", mapOf(
            "grant_type" to "authorization_code",
            "code" to code,
            "code_verifier" to verifier,
            "redirect_uri" to configuration.redirectUrl,
            "client_id" to configuration.appName,
        )))
    }

    fun refresh(refreshToken: String): Result<OAuthTokens, Throwable> = runCatchingToResult {
        tokens(post("token", mapOf(
            "grant_type" to "refresh_token",
            "refresh_token" to refreshToken,
            "client_id" to configuration.appName,
        )), refreshToken)
    }

    private fun tokens(response: Response<String>, oldRefreshToken: String? = null): OAuthTokens {
        val body = json(response)
        return OAuthTokens(
            body.getValue("access_token").jsonPrimitive.content,
            body["refresh_token"]?.jsonPrimitive?.content ?: oldRefreshToken,
            body["expires_in"]?.jsonPrimitive?.longOrNull ?: 3600,
            body["scope"]?.jsonPrimitive?.content.orEmpty().split(' ').filter { it.isNotEmpty() },
        )
    }
}
