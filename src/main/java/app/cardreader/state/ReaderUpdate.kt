/*
 * Lists the reader events the state layer can emit: a payment failure, one TLV builder, a list of
 * TLV messages, or raw byte chunks. Because the class is sealed, a when over it can be exhaustive.
 */
package app.cardreader.state

import card.reader.ReaderEvent
import card.reader.TlvMessage
import com.torlatro.sdk.feature.cardreader.payment.PaymentFailure

internal sealed class ReaderUpdate : ReaderEvent {
    class Result2(val result: PaymentFailure) : ReaderUpdate()
    class Single(val item: TlvMessage.TlvBuilder) : ReaderUpdate()
    class Items(val items: List<TlvMessage>) : ReaderUpdate()
    class Chunks(val byteChunks: List<ByteArray>) : ReaderUpdate()
}
