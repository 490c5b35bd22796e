package app.cardreader.session

import card.reader.ReaderEvent
import card.reader.ReaderMessage

/** Asks a reader's machine to connect: a disconnected session retries with it. */
object ConnectRequest : ReaderEvent {
    override fun toString() = "ConnectRequest"
}

/** Asks a reader's machine to disconnect: sent when its session is aborted or reset. */
object DisconnectRequest : ReaderEvent {
    override fun toString() = "DisconnectRequest"
}

/** Stops the reader's transaction once its payment is done. */
object StopRequest : ReaderEvent {
    override fun toString() = "StopRequest"
}

/** Switches the reader to its idle screen showing [message] (code: the reader's built-in text). */
class ReadyEvent(val message: String, val code: ReaderMessage) : ReaderEvent {
    override fun toString() = "ReadyEvent"
}

/** Switches the reader to waiting for an amount, showing [message]. */
class WaitingForAmountEvent(val message: String, val code: ReaderMessage) : ReaderEvent {
    override fun toString() = "WaitingForAmountEvent"
}

/** Switches the reader to updating, showing [message]. */
class UpdatingEvent(val message: String, val code: ReaderMessage) : ReaderEvent {
    override fun toString() = "UpdatingEvent"
}

/** Commands a session runs on a reader that has timed out (idle). */
enum class SessionCommand : ReaderEvent {
    BATTERY_STATS,
}
