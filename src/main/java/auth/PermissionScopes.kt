package auth

import app.http2.PaymentAction

/**
 * Maps the requested action to the corresponding authorization scopes.
 *
 * @return The authorization scopes for this action
 */
internal fun PaymentAction.scopesFor(): Array<String> {
  return defaultScopes(this)
}

/**
 * Built once, on first access, from scopesFor.
 */
internal val scopesProvider: ScopeSet by lazy(ScopesProvider)

/**
 * This when is an expression with no else, so a new PaymentAction will not compile until it is
 * mapped here.
 */
private fun defaultScopes(action: PaymentAction) = when (action) {
  PaymentAction.Payment -> arrayOf(
    "READ:PAYMENT",
    "WRITE:PAYMENT",
    "READ:USERINFO",
  )
  PaymentAction.Refund -> arrayOf(
    "READ:PAYMENT",
    "WRITE:REFUND2",
    "READ:USERINFO",
  )
}

private object ScopesProvider : () -> ScopeSet {
  override fun invoke(): ScopeSet {
    return ScopeSet(PaymentAction::scopesFor)
  }
}
