/*
 * Lazily creates one transaction logger named ReaderTransactionValidator and returns that same
 * instance from every getValidator call.
 */
package app.cardpayment

import app.logging.Logger2
import com.torlatro.sdk.feature.cardreader.payment.getTransactionLogger

object TransactionValidatorProvider {

    private val validatorLazy: Lazy<Logger2> = Logger2.let { collector ->
        lazy {
            collector.getTransactionLogger().get("ReaderTransactionValidator")
        }
    }

    fun getValidator(scope: Logger2.Companion): Logger2 {
        return validatorLazy.value
    }
}
