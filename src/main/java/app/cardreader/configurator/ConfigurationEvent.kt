/*
 * Defines the configuration events passed through the card reader's event stream. Start carries a
 * tag and terminal config, Batch and BatchResult carry command lists or byte-array results with an
 * optional conversation context, and Finish, Done and Failed carry the outcome. Each event's
 * toString gives a fixed label for logging, and only Failed adds detail.
 */
package app.cardreader.configurator

import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import card.reader.Message2
import card.reader.ReaderEvent
import card.reader.TlvMessage

internal sealed class ConfigurationEvent : ReaderEvent {

    class Start(val tag: String, val config: TerminalConfig) : ConfigurationEvent() {
        override fun toString(): String = "Configuration.Start"
    }

    class Batch(val commands: List<TlvMessage>, val conversationContext: String?) : ConfigurationEvent() {
        override fun toString(): String = "Configuration.Batch"
    }

    class BatchCommand(val command: TlvMessage.TlvBuilder) : ConfigurationEvent() {
        override fun toString(): String = "Configuration.BatchCommand"
    }

    class BatchResult(val results: List<ByteArray>, val conversationContext: String?) : ConfigurationEvent() {
        override fun toString(): String = "Configuration.BatchResult"
    }

    class Finish(
        val namedCommands: Map<String, Message2>,
        val updateStatus: SoftwareUpdateState,
        val pinBypassStatus: PinBypassSupport
    ) : ConfigurationEvent() {
        override fun toString(): String = "Configuration.Finish"
    }

    class Done(val result: ConfigEntry) : ConfigurationEvent() {
        override fun toString(): String = "Configuration.Done"
    }

    /**
     * The label embeds the error's own toString, for example "Configuration.Failed[...]", so logs
     * show the cause.
     */
    class Failed(val error: ConfigError, val tag: String) : ConfigurationEvent() {
        override fun toString(): String = "Configuration.Failed[$error]"
    }

    /**
     * This object implements ReaderEvent directly, not ConfigurationEvent, so a check for "is
     * ConfigurationEvent" does not match it.
     */
    object NotConfigured : ReaderEvent {
        override fun toString() = "Configuration.NotConfigured"
    }
}
