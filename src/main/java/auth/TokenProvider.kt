package auth

import app.http2.PaymentAction
import kotlinx.coroutines.flow.Flow

/** A session that hands out access tokens for the payment actions. */
interface TokenProvider {
    val scopeProvider: ScopeSet

    fun isLoggedIn(): Boolean

    /** The session as it changes: logged in (with the user), logged out or pending. */
    fun sessionFlow(): Flow<Session>

    /** The token for the action, waiting at most [timeoutMillis]; null when there is none. */
    suspend fun fetchToken(action: PaymentAction, timeoutMillis: Long): String?
}
