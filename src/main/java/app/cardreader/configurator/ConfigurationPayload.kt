package app.cardreader.configurator

import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import card.reader.Message2
import card.reader.TlvMessage

/**
 * One backend reply of the configuration conversation: the protocol state, the reader commands to
 * run next (with their conversation context), and once finished the named command blocks and the
 * software update and PIN bypass status.
 */
internal class ConfigurationPayload(
    val commands: List<TlvMessage>,
    val namedCommands: Map<String, Message2>,
    val state: String,
    val conversationContext: String?,
    val updateStatus: SoftwareUpdateState,
    val pinBypassStatus: PinBypassSupport,
)
