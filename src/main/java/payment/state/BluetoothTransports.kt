/*
 * Lazily builds one Logger2 through TransportInitializer and returns that same instance from
 * datecsV1Transport.
 */
package payment.state

import app.logging.Logger2
import java.util.UUID

private val transport: Logger2 by lazy {
  TransportInitializer()
}

val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

fun Logger2.Companion.datecsV1Transport(): Logger2 {
  return transport
}
