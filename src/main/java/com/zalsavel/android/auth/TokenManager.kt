package com.zalsavel.android.auth

import com.zalsavel.android.auth.exceptions.InvalidRefreshTokenException
import com.zalsavel.android.auth.exceptions.UnauthorizedException
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.runCatchingToResult
import kotlinx.serialization.json.jsonPrimitive

/**
 * Hands out the account's access token, refreshing it with the refresh token once it has expired
 * or lacks a scope asked for. A sign-in's refresh token the server refuses logs the account out.
 */
internal class TokenManager(
    private val repository: TokenRepository,
    private val client: OAuthClient,
) {
    private val invalidatedListeners = mutableListOf<() -> Unit>()

    fun addOnRefreshTokenInvalidatedListener(listener: () -> Unit) {
        invalidatedListeners.add(listener)
    }

    @Synchronized
    fun getAccessToken(vararg scopes: String): String? = token(scopes) { it.scopes.containsAll(scopes.toList()) }

    @Synchronized
    fun getExactAccessToken(vararg scopes: String): String? = token(scopes) { it.scopes.toSet() == scopes.toSet() }

    /** The sign-in's tokens, or the verify's where only those fit the scopes asked for (a refund's extra sign-in). */
    private fun token(scopes: Array<out String>, fits: (OAuthTokens) -> Boolean): String? {
        val verified = repository.load()?.let(fits) != true && repository.load(verified = true)?.let(fits) == true
        val tokens = repository.load(verified) ?: return null
        if (fits(tokens) && tokens.expiresInSeconds > 30) return tokens.accessToken
        return (refreshAccessToken(verified) as? Success)?.value?.takeIf(fits)?.accessToken
    }

    fun getRefreshToken(verified: Boolean = false): String? = repository.load(verified)?.refreshToken

    @Synchronized
    fun refreshAccessToken(verified: Boolean = false): Result<OAuthTokens, Throwable> {
        val refreshToken = getRefreshToken(verified) ?: return UnauthorizedException().asFailure()
        return when (val result = client.refresh(refreshToken)) {
            is Success -> result.also { repository.save(it.value, repository.isNativeLogin(), verified) }
            is Failure -> {
                if (result.error is UnauthorizedException && !verified) {
                    invalidatedListeners.forEach { it() }
                    InvalidRefreshTokenException().asFailure()
                } else result
            }
        }
    }

    /** A short-lived token for one call to another service, issued for the current access token. */
    fun getOneTimeToken(): Result<String, Throwable> {
        val accessToken = getAccessToken() ?: return UnauthorizedException().asFailure()
        return runCatchingToResult {
            client.json(client.post("token/onetime", emptyMap(), accessToken)).getValue("token").jsonPrimitive.content
        }
    }
}
