/*
 * Update phases kept as a reader session's subtype, two of which report percentage progress.
 * Preparing holds the packets later sent as response payloads, and InProgress counts sent packets
 * against the full step list.
 */
package app.reader.update

import card.reader.TlvMessage
import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult

sealed class ReaderUpdateStatus : DescriptorUpdateResult {

    class Preparing(
        val packets: List<ByteArray>,
        val reader: ReaderCommand
    ) : DescriptorUpdateResult.Progress, ReaderUpdateStatus() {

        override val progress = 0.0

        override fun toString(): String = "Preparing"
    }

    class InProgress(
        val sentPackets: List<ByteArray>,
        val steps: List<TlvMessage>,
        val reader: ReaderCommand
    ) : DescriptorUpdateResult.Progress, ReaderUpdateStatus() {

        /**
         * For example, 3 sent of 12 steps gives 25.0. The Double arithmetic turns an empty steps
         * list into NaN rather than throwing.
         */
        override val progress = 100.0 * sentPackets.size / steps.size

        override fun toString(): String = "InProgress ${sentPackets.size}/${steps.size}"
    }

    /** An update announced to the V2 reader (PaymentStateMachine2), its descriptors not yet fetched. */
    class Available(val descriptors: List<TlvMessage>, val version: String, val size: Long) : ReaderUpdateStatus()
}
