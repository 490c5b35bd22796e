/*
 * Reader event bundling a transaction's TLV messages and context, with an optional request and
 * hold info.
 */
package app.cardpayment

import card.reader.ReaderEvent
import card.reader.TlvMessage
import emv.HoldInfo
import java.util.UUID

class TransactionSnapshot(
    val id: UUID,
    val payloads: List<TlvMessage>,
    val context: PaymentContext,
    val request: TransactionRequest? = null,
    val result: HoldInfo? = null,
) : ReaderEvent
