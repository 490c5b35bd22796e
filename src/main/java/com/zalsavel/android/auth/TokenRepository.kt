package com.zalsavel.android.auth

import android.content.Context
import com.zalsavel.android.auth.model.OAuthTokens

/**
 * Keeps the account's tokens in the app's preferences, so a sign-in outlives the process: the sign-in's, and beside them
 * ([verified]) those of the last verify, the extra sign-in an action such as a refund asks for with its own scopes.
 */
internal class TokenRepository(context: Context) {
    private val prefs = context.getSharedPreferences("torlatro_auth_tokens", Context.MODE_PRIVATE)

    fun load(verified: Boolean = false): OAuthTokens? {
        val key = if (verified) "verified_" else ""
        val access = prefs.getString("${key}access_token", null) ?: return null
        return OAuthTokens(
            access,
            prefs.getString("${key}refresh_token", null),
            (prefs.getLong("${key}expires_at", 0) - System.currentTimeMillis()) / 1000,
            prefs.getString("${key}scopes", "")!!.split(' ').filter { it.isNotEmpty() },
        )
    }

    fun save(tokens: OAuthTokens, nativeLogin: Boolean = false, verified: Boolean = false) {
        val key = if (verified) "verified_" else ""
        prefs.edit()
            .putString("${key}access_token", tokens.accessToken)
            .putString("${key}refresh_token", tokens.refreshToken)
            .putLong("${key}expires_at", System.currentTimeMillis() + tokens.expiresInSeconds * 1000)
            .putString("${key}scopes", tokens.scopes.joinToString(" "))
            .apply { if (!verified) putBoolean("native_login", nativeLogin) }
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    /** Whether the tokens came from the app's own login screen rather than the browser. */
    fun isNativeLogin(): Boolean = prefs.getBoolean("native_login", false)
}
