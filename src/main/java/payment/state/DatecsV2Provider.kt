/*
 * Lazily creates one Logger2 through DatecsV2Initializer and returns that same instance on every
 * call.
 */
package payment.state

import app.logging.Logger2

private val transport: Logger2 by lazy {
  DatecsV2Initializer()
}

fun Logger2.Companion.datecsV2(): Logger2 {
  return transport
}
