package com.torlatro.sdk.feature.cardreader.payment.refunds

import app.http2.ApiClient
import card.reader.Translations
import emv.CardPaymentParser
import emv.RefundPayloadParser
import json.JsonObject2
import java.io.IOException

/**
 * Answer of the card-payment backend to the payment lookup: the card payment, which is then checked
 * for being refundable.
 */
internal class TariffMapper(
    private val reference: String,
    private val translations: Translations,
    private val callback: RefundStore.RefundCallback<CardPaymentPayload, RetrieveCardPaymentFailureReason>,
    private val parser: CardPaymentParser,
    private val checkRefundable: (CardPaymentPayload, RefundStore.RefundCallback<CardPaymentPayload, RetrieveCardPaymentFailureReason>) -> Unit,
) : ApiClient.UploadCallback {

    override fun onFailure(exception: IOException) =
        callback.onFailure(RetrieveCardPaymentFailureReason.NetworkError(translations))

    override fun onSuccess(result: ApiClient.UploadResult) {
        if (!result.isSuccessful) {
            callback.onFailure(retrieveFailure(result.code, translations))
            return
        }
        val payment = try {
            parser.read(JsonObject2(result.body ?: ""))
        } catch (e: Exception) {
            callback.onFailure(RetrieveCardPaymentFailureReason.TechnicalError(translations))
            return
        }
        checkRefundable(payment, callback)
    }

    override fun toString() = "RetrieveCardPayment[$reference]"
}

/** Answer of the card-payment backend to the refundable check of one card payment: a refundable payment can be refunded online. */
internal class RefundableResponseHandler(
    private val payload: CardPaymentPayload,
    private val translations: Translations,
    private val callback: RefundStore.RefundCallback<CardPaymentPayload, RetrieveCardPaymentFailureReason>,
) : ApiClient.UploadCallback {

    override fun onFailure(exception: IOException) =
        callback.onFailure(RetrieveCardPaymentFailureReason.NetworkError(translations))

    override fun onSuccess(result: ApiClient.UploadResult) =
        if (result.isSuccessful) callback.onSuccess(CardPaymentPayload(payload, true)) else callback.onFailure(retrieveFailure(result.code, translations))
}

/**
 * Answer of the card-payment backend to a refund request. A refused refund names its reason in the
 * body's "errorType".
 */
internal class RefundRequest(
    private val info: RefundInfo,
    private val translations: Translations,
    private val callback: RefundStore.RefundCallback<RefundPayload, RefundFailureReason>,
) : ApiClient.UploadCallback {

    override fun onFailure(exception: IOException) = callback.onFailure(RefundFailureReason.NetworkError(translations))

    override fun onSuccess(result: ApiClient.UploadResult) {
        if (!result.isSuccessful) {
            // The HTTP client hands a refused request's body over as its message.
            val errorType = try {
                JsonObject2(result.body ?: result.message ?: "{}").optString("errorType", "")
            } catch (e: Exception) {
                ""
            }
            callback.onFailure(refundFailure(result.code, errorType, translations))
            return
        }
        val body = try {
            JsonObject2(result.body ?: "{}")
        } catch (e: Exception) {
            callback.onFailure(RefundFailureReason.TechnicalError(translations))
            return
        }
        try {
            callback.onSuccess(RefundPayloadParser(info.amount).read(body))
        } catch (e: IOException) {
            callback.onFailure(RefundFailureReason.TechnicalError(translations))
        }
    }
}

private fun retrieveFailure(code: Int, translations: Translations): RetrieveCardPaymentFailureReason = when (code) {
    401, 403 -> RetrieveCardPaymentFailureReason.NotAuthorized(translations)
    404 -> RetrieveCardPaymentFailureReason.NotFound(translations)
    else -> RetrieveCardPaymentFailureReason.TechnicalError(translations)
}

private fun refundFailure(code: Int, errorType: String, translations: Translations): RefundFailureReason = when {
    code == 401 || code == 403 -> RefundFailureReason.NotAuthorized(translations)
    code == 404 -> RefundFailureReason.NotFound(translations)
    errorType == "NOT_REFUNDABLE" -> RefundFailureReason.NotRefundable(translations)
    errorType == "PARTIAL_REFUND_NOT_SUPPORTED" -> RefundFailureReason.PartialRefundNotSupported(translations)
    errorType == "ALREADY_REFUNDED" -> RefundFailureReason.AlreadyRefunded(translations)
    errorType == "AMOUNT_TOO_HIGH" -> RefundFailureReason.AmountTooHigh(translations)
    errorType == "INSUFFICIENT_FUNDS" -> RefundFailureReason.InsufficientFunds(translations)
    errorType == "REFUND_EXPIRED" -> RefundFailureReason.RefundExpired(translations)
    code >= 500 -> RefundFailureReason.TechnicalError(translations)
    else -> RefundFailureReason.Failed(translations)
}
