package auth

import app.http2.PaymentAction

/** The OAuth scopes each payment action asks for. */
internal class ScopeSet(private val scopesFor: (PaymentAction) -> Array<String>) {
    fun getScopes(action: PaymentAction): Array<String> = scopesFor(action)
}
