/*
 * Supplies the scanner logger under a fixed tag as a function object.
 */
package cardreader.pairing

import app.logging.Logger2

internal object LoggerFactory2 : () -> Logger2 {
    override fun invoke(): Logger2 {
        return Logger2.forTag("ReaderScanner")
    }
}
