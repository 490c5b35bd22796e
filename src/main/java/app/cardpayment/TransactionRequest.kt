/*
 * Carries one transaction request as a flat set of values: four required fields, then optional
 * strings and numbers that default to null, false or zero. withOrderRef rebuilds the request
 * positionally, with every field in constructor order. Adding, removing or reordering a parameter
 * therefore means updating that call, or else values shift into the wrong fields wherever the
 * types match.
 */
package app.cardpayment

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference

/**
 * isPending is private, yet withOrderRef still copies it, so its value survives the copy.
 */
class TransactionRequest(
    val key: String,
    val owner: String,
    val timestamp: Long,
    val isReversal: Boolean,
    private val isPending: Boolean = false,
    val isForced: Boolean = false,
    val currencyCode: String? = null,
    val cardId: String? = null,
    val label: String? = null,
    val terminalId: String? = null,
    val source: String? = null,
    val refundRef: String? = null,
    val description: String? = null,
    val authCode: String? = null,
    val note: String? = null,
    val mode: String? = null,
    val merchantRef: String? = null,
    val receipt: String? = null,
    val duration: String? = null,
    val startedAt: String? = null,
    val orderRef: String? = null,
    val extra: String? = null,
    val meta: String? = null,
    val locale: String? = null,
    val total: Long = 0L,
    val retries: Int = 0,
    val pin: String? = null,
    val signature: String? = null,
    val tipAmount: Int? = null,
    val reference: TransactionReference? = null,
) {
    /** The same request with the backend's card payment uuid (CARD_PAYMENT_UUID, read into orderRef). */
    fun withOrderRef(orderRef: String?) = TransactionRequest(
        key, owner, timestamp, isReversal, isPending, isForced, currencyCode, cardId, label, terminalId, source, refundRef,
        description, authCode, note, mode, merchantRef, receipt, duration, startedAt, orderRef, extra, meta, locale, total,
        retries, pin, signature, tipAmount, reference,
    )
}
