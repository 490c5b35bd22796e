/*
 * Builds one AuthStateStore from TorlatroAuth on first authClient access, then reuses it.
 */
package auth

import com.zalsavel.android.auth.TorlatroAuth

class TorlatroAuthProvider(private val torlatroAuth: TorlatroAuth) : AuthClientFactory {
    val authClient: AuthStateStore by lazy {
        AuthStateStore(torlatroAuth)
    }
}
