package com.zalsavel.android.auth.model

/** The OAuth server's tokens and the scopes they were granted for. */
data class OAuthTokens(
    val accessToken: String,
    val refreshToken: String?,
    val expiresInSeconds: Long,
    val scopes: List<String>,
)
