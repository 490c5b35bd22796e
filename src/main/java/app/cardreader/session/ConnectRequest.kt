package app.cardreader.session

import card.reader.ReaderEvent

/** Asks a reader's protocol machine to attach to its transport and connect. */
object ConnectRequest : ReaderEvent {
    override fun toString() = "ConnectRequest"
}

/** Asks a reader's protocol machine to disconnect from the reader. */
object DisconnectRequest : ReaderEvent {
    override fun toString() = "DisconnectRequest"
}
