/*
 * Holds one lazily created transaction logger named ReaderSignatureCollector and maps Datecs
 * reader models to a fixed signature endpoint path.
 */
package app.cardpayment

import app.logging.Logger2
import com.torlatro.sdk.feature.cardreader.payment.getTransactionLogger
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

object ReaderSignatureProvider {

    private val collectorLazy = lazy {
        Logger2.getTransactionLogger().get("ReaderSignatureCollector")
    }

    /**
     * Creates the logger on the first call and returns that same instance afterwards.
     */
    fun lookup(scope: Logger2.Companion) = collectorLazy.value

    fun endpointFor(model: ReaderModel): String {
        return when (model) {
            // Any other model throws an AssertionError, so callers must check for a Datecs model
            // first.
            ReaderModel.DatecsV1, ReaderModel.DatecsV2, ReaderModel.DatecsTouchV1 -> "datecs/signature"
            else -> throw AssertionError("Not supported model $model")
        }
    }
}
