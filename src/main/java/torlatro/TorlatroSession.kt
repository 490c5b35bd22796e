package torlatro

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import auth.AuthState2
import auth.AuthenticatorTrigger

/**
 * The payment account's session as the app sees it: the auth state, Unknown until the SDK has
 * read the account.
 */
class TorlatroSession private constructor() {
    val authState: MutableLiveData<AuthState2> = MutableLiveData(AuthState2.Unknown)

    /** The SDK's authenticator of the payment account, set when its sign-in starts. */
    var authenticator: AuthenticatorTrigger? = null

    /** Signs in to the payment account (the settings screen's button); nothing without the SDK's authenticator. */
    fun login(activity: Activity, code: Int) {
        authenticator?.loginDefault(activity, code, null)
    }

    fun logout(callback: ((Result<Boolean>) -> Unit)?) {
        authenticator?.logout(true, callback)
    }

    companion object {
        private val session by lazy { TorlatroSession() }

        fun getInstance(): TorlatroSession = session
    }
}
