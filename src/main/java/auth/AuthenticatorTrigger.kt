package auth

import android.app.Activity
import app.http2.PaymentAction

/**
 * Starts the payment account's login, its elevation for an action, or its logout; each reports
 * whether it succeeded.
 */
interface AuthenticatorTrigger {
    fun loginDefault(activity: Activity, code: Int?, callback: ((Result<Boolean>) -> Unit)?)

    fun elevate(activity: Activity, action: PaymentAction, callback: ((Result<Boolean>) -> Unit)?)

    fun logout(clearAll: Boolean, callback: ((Result<Boolean>) -> Unit)?)
}
