package auth

import app.http2.PaymentAction
import com.zalsavel.android.auth.TorlatroAuth

/** The payment account as the requirements check sees it: signed in, and holding a token for an action. */
class AccountManager(private val auth: TorlatroAuth) {
    fun isLoggedIn(): Boolean = auth.isLoggedIn()

    /** The access token granted the action's scopes (exactly those when [exact]), or null. */
    fun findAccount(action: PaymentAction, exact: Boolean): String? =
        auth.getAccessTokenOrNull(*scopesProvider.scopesFor(action), exact = exact)
}
