/*
 * Lazily creates one Logger2 through DatecsV1Initializer and returns that same instance on every
 * call.
 */
package payment.state

import app.logging.Logger2

private val transport: Logger2 by lazy {
  DatecsV1Initializer()
}

fun Logger2.Companion.datecsV1(): Logger2 {
  return transport
}
