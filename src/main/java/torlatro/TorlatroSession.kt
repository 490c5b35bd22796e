package torlatro

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import auth.AuthState2
import auth.AuthenticatorTrigger
import core.AppServices

/**
 * The payment account's session as the app sees it: the auth state, Unknown until the SDK has
 * read the account.
 */
class TorlatroSession private constructor() {
    val authState: MutableLiveData<AuthState2> = MutableLiveData(AuthState2.Unknown)

    /** Signs in to the payment account in the browser, its toolbar in [toolbarColor]. */
    fun login(activity: Activity, toolbarColor: Int) =
        AppServices.lazyManager<AuthenticatorTrigger>().loginDefault(activity, toolbarColor, null)

    fun logout(callback: ((Result<Boolean>) -> Unit)?) = AppServices.lazyManager<AuthenticatorTrigger>().logout(false, callback)

    companion object {
        private val session by lazy { TorlatroSession() }

        fun getInstance(): TorlatroSession = session
    }
}
