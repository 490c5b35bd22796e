/*
 * Events that an update session feeds back to the reader's state listener. Four are data-free
 * signals; the rest carry an update error, cached steps with a reader command, or a builder for
 * the next or closing packet.
 */
package app.reader.update

import card.reader.ReaderEvent
import card.reader.TlvMessage
import update.UpdateError

internal sealed class ReaderUpdateAction : ReaderEvent {

    object Cancel : ReaderUpdateAction()
    object Retry : ReaderUpdateAction()
    object Finish : ReaderUpdateAction()
    object Restart : ReaderUpdateAction()

    class Fail(val error: UpdateError) : ReaderUpdateAction()

    class Verify(
            val steps: List<TlvMessage>,
            val reader: ReaderCommand) : ReaderUpdateAction()

    class Complete(val packetBuilder: TlvMessage.TlvBuilder) : ReaderUpdateAction()
    class SendPacket(val packetBuilder: TlvMessage.TlvBuilder) : ReaderUpdateAction()
}
