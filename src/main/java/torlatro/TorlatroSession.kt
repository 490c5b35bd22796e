package torlatro

import androidx.lifecycle.MutableLiveData
import auth.AuthState2

/**
 * The payment account's session as the app sees it: the auth state, Unknown until the SDK has
 * read the account.
 */
class TorlatroSession private constructor() {
    val authState: MutableLiveData<AuthState2> = MutableLiveData(AuthState2.Unknown)

    companion object {
        private val session by lazy { TorlatroSession() }

        fun getInstance(): TorlatroSession = session
    }
}
