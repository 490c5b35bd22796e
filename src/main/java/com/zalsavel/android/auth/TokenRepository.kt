package com.zalsavel.android.auth

import android.content.Context
import com.zalsavel.android.auth.model.OAuthTokens

/** Keeps the account's tokens in the app's preferences, so a sign-in outlives the process. */
internal class TokenRepository(context: Context) {
    private val prefs = context.getSharedPreferences("torlatro_auth_tokens", Context.MODE_PRIVATE)

    fun load(): OAuthTokens? {
        val access = prefs.getString("access_token", null) ?: return null
        return OAuthTokens(
            access,
            prefs.getString("refresh_token", null),
            (prefs.getLong("expires_at", 0) - System.currentTimeMillis()) / 1000,
            prefs.getString("scopes", "")!!.split(' ').filter { it.isNotEmpty() },
        )
    }

    fun save(tokens: OAuthTokens, nativeLogin: Boolean = false) {
        prefs.edit()
            .putString("access_token", tokens.accessToken)
            .putString("refresh_token", tokens.refreshToken)
            .putLong("expires_at", System.currentTimeMillis() + tokens.expiresInSeconds * 1000)
            .putString("scopes", tokens.scopes.joinToString(" "))
            .putBoolean("native_login", nativeLogin)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    /** Whether the tokens came from the app's own login screen rather than the browser. */
    fun isNativeLogin(): Boolean = prefs.getBoolean("native_login", false)
}
