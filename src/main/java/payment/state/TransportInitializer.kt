/*
 * Each invocation asks the shared DatecsV1 logger for its Transport logger through get.
 */
package payment.state

import app.logging.Logger2

object TransportInitializer : () -> Logger2 {
  override fun invoke(): Logger2 {
    return Logger2.datecsV1().get("Transport")
  }
}
