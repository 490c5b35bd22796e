package auth

import app.http2.PaymentAction

/** The OAuth scopes each payment action asks for. */
class ScopeSet(private val scopesFor: (PaymentAction) -> Array<String>) {
    fun scopesFor(action: PaymentAction): Array<String> = scopesFor.invoke(action)
}
