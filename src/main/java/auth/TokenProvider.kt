package auth

import app.http2.PaymentAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/** A session that hands out access tokens for the payment actions. */
interface TokenProvider {
    val scopeProvider: ScopeSet

    fun isLoggedIn(): Boolean

    /** The session as it changes: logged in (with the user), logged out or pending. */
    fun sessionFlow(): Flow<Session>

    /** The token for the action, waiting at most [timeoutMillis]; null when there is none. */
    suspend fun fetchToken(action: PaymentAction, timeoutMillis: Long): String?

    /** Signs in ([login]) or elevates the session for [action]; true when it succeeded. */
    suspend fun authenticate(action: PaymentAction? = null, login: Boolean = false): Result<Boolean>

    suspend fun clearSession(clearAll: Boolean)

    companion object {
        fun scope(): CoroutineScope = ScopeProvider.scope()
    }
}
