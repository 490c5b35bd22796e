/*
 * Abstract view of a payment's mode, raw byte payloads, CardEntryMode value and API client; the
 * factory always builds a TransactionRecord from those four values.
 */
package app.cardpayment

import app.http2.ApiClient

abstract class PaymentContext {

    abstract val mode: String

    abstract val payloads: List<ByteArray>

    abstract val amount: CardEntryMode

    abstract val source: ApiClient

    abstract fun withTag(tag: String): PaymentContext

    companion object Factory {
        fun create(mode: String, payloads: List<ByteArray>, amount: CardEntryMode, source: ApiClient): PaymentContext {
            return TransactionRecord(mode, payloads, amount, source)
        }
    }
}
