/*
 * Returns Logger2.create for the name DatecsReaderV2 each time it is invoked.
 */
package payment.state

import app.logging.Logger2

object DatecsV2Initializer : () -> Logger2 {
  override fun invoke(): Logger2 {
    return Logger2.create("DatecsReaderV2")
  }
}
