/*
 * Lazily creates one transaction logger named ReaderTransactionAuthorizer and returns that same
 * instance from every getAuthorizer call.
 */
package app.cardpayment

import app.logging.Logger2
import com.torlatro.sdk.feature.cardreader.payment.getTransactionLogger

object TransactionAuthorizerProvider {

    private val authorizerLazy: Lazy<Logger2> = Logger2.let { logger ->
        lazy {
            logger.getTransactionLogger().get("ReaderTransactionAuthorizer")
        }
    }

    fun getAuthorizer(scope: Logger2.Companion): Logger2 {
        return authorizerLazy.value
    }
}
