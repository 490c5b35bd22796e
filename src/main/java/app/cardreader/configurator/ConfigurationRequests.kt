package app.cardreader.configurator

import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import card.reader.CardReaderInfo
import card.reader.Message2
import card.reader.ReaderState

/*
 * The reader states of the configuration conversation that CardReaderRegistry answers; the reader
 * machines' configuration states implement them.
 */

/** Configuration starts: the reader asks for its stored configuration or a new conversation. */
interface FetchRequest : ReaderState {
    val request: CardReaderInfo
    val busService: TerminalConfig
}

/** The reader answered the backend's commands: its reply continues the conversation. */
interface ReaderResponse : ReaderState {
    val request: CardReaderInfo
    val busService: TerminalConfig
    val requestId: Long
    val context: String?
}

/** A batch of commands is running: [commands] holds the replies so far to the [expected] commands. */
interface ValidationRequest : ReaderState {
    val commands: List<ByteArray>
    val expected: List<Any>
    val context: String?
}

/** The conversation finished: the named command blocks and statuses to keep for the reader. */
interface StoreRequest : ReaderState {
    val request: CardReaderInfo
    val configVersion: Map<String, Message2>
    val configDate: SoftwareUpdateState
    val configId: PinBypassSupport
}

/** A reader started its configuration. */
interface CardReadingStarted : card.reader.ReaderConfigEvent.ConfigurationProgress

/** A reader's configuration failed with [error]. */
interface CardReadingFailed : card.reader.ReaderConfigEvent.ConfigurationProgress {
    val error: ConfigError
}
