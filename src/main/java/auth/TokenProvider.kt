package auth

import app.http2.PaymentAction

/** A session that hands out access tokens for the payment actions. */
interface TokenProvider {
    val scopeProvider: ScopeSet

    fun isLoggedIn(): Boolean

    /** The token for the action, waiting at most [timeoutMillis]; null when there is none. */
    suspend fun fetchToken(action: PaymentAction, timeoutMillis: Long): String?
}
