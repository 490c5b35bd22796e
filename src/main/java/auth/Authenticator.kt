package auth

import app.http2.PaymentAction
import com.zalsavel.android.auth.OAuthBrowserLoginSpec
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.auth.VerifySpec
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.core.data.result.Result

/** The account's sign-in as LoginManager uses it: TorlatroAuth, with the scopes each action needs. */
class Authenticator(private val auth: TorlatroAuth) {
    val isLoggedIn: Boolean get() = auth.isLoggedIn()

    fun getScopes(action: PaymentAction): Array<String> = scopesProvider.scopesFor(action)

    fun login(spec: OAuthBrowserLoginSpec, callback: (Result<AuthData, Throwable>) -> Unit) = auth.login(spec, callback)

    fun verify(spec: VerifySpec, callback: (Result<AuthData, Throwable>) -> Unit) = auth.verify(spec, callback)

    fun logout(): Result<Unit, Throwable> = auth.logout()
}
