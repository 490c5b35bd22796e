/*
 * Each invocation asks the shared DatecsV2 logger for its Transport logger through get.
 */
package payment.state

import app.logging.Logger2

object ServiceTransportInitializer : () -> Logger2 {
  override fun invoke(): Logger2 {
    return Logger2.datecsV2().get("Transport")
  }
}
