/*
 * Adapts TokenProvider to AuthenticatorTrigger: each call launches a coroutine in
 * TokenProvider.scope(), so it returns at once and any callback runs later. Login and elevate
 * report a start to AuthProgress, pass the authenticate Result to the callback, then report
 * success only when that Result holds true.
 */
package auth

import android.app.Activity
import app.diagnostics.Loggable
import app.diagnostics.logDebug
import app.http2.PaymentAction
import kotlinx.coroutines.launch

class TokenProviderAuthenticatorTrigger(
    private val tokenProvider: TokenProvider,
    private val progress: AuthProgress,
) : AuthenticatorTrigger, Loggable {

    override fun loginDefault(activity: Activity, code: Int?, callback: ((Result<Boolean>) -> Unit)?) {
        // The activity and code are not used, and login does not read its username either.
        login("", callback)
    }

    override fun elevate(activity: Activity, action: PaymentAction, callback: ((Result<Boolean>) -> Unit)?) {
        TokenProvider.scope().launch {
            progress.onVerifyStarted()
            tokenProvider.authenticate(action)
                .also { logDebug("Got result from elevate -> $it") }
                .also { callback?.invoke(it) }
                .also { if (it.getOrNull() == true) progress.onVerifySucceeded() }
        }
    }

    override fun logout(
        clearAll: Boolean,
        callback: ((Result<Boolean>) -> Unit)?,
    ) {
        TokenProvider.scope().launch {
            tokenProvider.clearSession(clearAll)
            // True is reported as soon as clearSession returns.
            callback?.invoke(Result.success(true))
        }
    }

    fun login(username: String, callback: ((Result<Boolean>) -> Unit)?) {
        TokenProvider.scope().launch {
            progress.onLoginStarted()
            tokenProvider.authenticate(login = true)
                .also { callback?.invoke(it) }
                .also { if (it.getOrNull() == true) progress.onLoginSucceeded() }
        }
    }
}
