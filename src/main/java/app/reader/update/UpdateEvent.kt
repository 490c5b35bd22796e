package app.reader.update

import card.reader.ReaderEvent
import card.reader.TlvMessage

/** Reader events of a software update conversation. */
sealed class UpdateEvent : ReaderEvent {
    /** One update command for the reader. */
    class UpdateCommand(val command: TlvMessage.TlvBuilder) : UpdateEvent()
}
