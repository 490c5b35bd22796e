/*
 * Turns a reader configuration JSON response into a ConfigurationPayload. It reads the required
 * protocol state, maps optional update and PIN bypass flags to enums, and collects the EMV
 * commands. It also collects named command blocks, each becoming a Message2 with its own optional
 * conversation context. JSON access errors are rethrown as IOException.
 */
package app.cardreader.configurator

import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import app.http2.ApiResult
import json.JsonException
import json.JsonObject2
import card.reader.Message2
import card.reader.TlvMessage
import java.io.IOException

internal class ConfigurationParser : ApiResult.Parser<ConfigurationPayload> {
    override fun read(json: JsonObject2): ConfigurationPayload {
        try {
            // The protocol state is the only required top-level field. A missing or null value
            // throws before any other field is read.
            if (!json.has("EMV_PROTOCOL_STATE") || json.isNull("EMV_PROTOCOL_STATE")) {
                throw IOException("EMV_PROTOCOL_STATE field is missed or null")
            }

            val emvProtocolState = json.getString("EMV_PROTOCOL_STATE")
            val commands = mutableListOf<TlvMessage>()
            val namedCommands = mutableMapOf<String, Message2>()
            val softwareUpdate = json.optString("READER_SOFTWARE_UPDATE", null)

            // An absent field means UpToDate, while any unlisted string gives Unknown. For
            // example, "OPTIONAL" maps to Unknown and "NECESSARY" maps to Necessary.
            val updateStatus = when (softwareUpdate) {
                "AVAILABLE" -> SoftwareUpdateState.Available
                "NECESSARY" -> SoftwareUpdateState.Necessary
                null -> SoftwareUpdateState.UpToDate
                else -> SoftwareUpdateState.Unknown
            }

            // This is three-valued. A missing key gives Unknown, and only a present key is read as
            // a boolean to pick Supported or NotSupported.
            val pinBypassStatus: PinBypassSupport =
                if (json.has("SUPPORTS_PIN_BYPASS"))
                    if (json.getBoolean("SUPPORTS_PIN_BYPASS"))
                        PinBypassSupport.Supported
                    else
                        PinBypassSupport.NotSupported
                else
                    PinBypassSupport.Unknown

            // Both an absent and an explicit null context become null.
            val conversationContext = if (json.has("CONVERSATION_CONTEXT") && !json.isNull("CONVERSATION_CONTEXT"))
                json.getString("CONVERSATION_CONTEXT")
            else null

            // Array commands are added first, so their JSON order is kept and they come before the
            // single EMV_COMMAND below.
            if (json.has("EMV_COMMANDS") && !json.isNull("EMV_COMMANDS")) {
                json.getArray("EMV_COMMANDS").let { commandsArray ->
                    (0 until commandsArray.length()).map { commandsArray.getString(it) }
                }.run {
                    commands.addAll(
                        this.map {
                            TlvMessage.FACTORY.createFrom(it, true)
                        }
                    )
                }
            }

            // A lone EMV_COMMAND is appended after any EMV_COMMANDS entries. A payload may carry
            // either field, both, or neither, in which case commands stays empty.
            if (json.has("EMV_COMMAND") && !json.isNull("EMV_COMMAND")) {
                commands.add(
                    TlvMessage.FACTORY.createFrom(
                        json.getString(
                            "EMV_COMMAND"
                        ), true
                    )
                )
            }

            // Each key of this object names a block. Each block must hold a COMMANDS array of
            // objects, which are parsed with TlvMessage.FACTORY.parse rather than createFrom. The
            // key sequence is lazy, so each block is parsed and checked only when forEach consumes
            // it.
            if (json.has("NAMED_COMMAND_BLOCKS") && !json.isNull("NAMED_COMMAND_BLOCKS")) {
                json.getObject("NAMED_COMMAND_BLOCKS")
                    .run {
                        keys().asSequence().map { key ->
                            Pair(key, this.getObject(key))
                        }
                    }.map {
                        // A block with a missing or null COMMANDS throws an IOException naming the
                        // block key. Blocks already stored stay only in the local map, which is
                        // then discarded.
                        if (!it.second.has("COMMANDS") || it.second.isNull("COMMANDS")) {
                            throw IOException("Commands are missed in named command ${it.first} block")
                        }

                        val blockCommands = mutableListOf<TlvMessage>()

                        it.second.getArray("COMMANDS").let { blockCommandsArray ->
                            (0 until blockCommandsArray.length()).map {
                                blockCommandsArray.getObject(it)
                            }
                        }.run {
                            blockCommands.addAll(this.map {
                                TlvMessage.FACTORY.parse(it)
                            })
                        }
                        // The block's own CONVERSATION_CONTEXT is read with optString and is
                        // independent of the top-level context.
                        Pair(
                            it.first,
                            Message2.FACTORY.create(
                                blockCommands,
                                it.second.optString("CONVERSATION_CONTEXT", null)
                            )
                        )
                    }.forEach {
                        namedCommands[it.first] = it.second
                    }
            }

            return ConfigurationPayload(
                commands,
                namedCommands,
                emvProtocolState,
                conversationContext,
                updateStatus,
                pinBypassStatus
            )
        } catch (e: JsonException) {
            // The JSON error is kept as the cause, so callers deal with a single IOException type
            // for malformed input.
            throw IOException("Syntax error", e)
        }
    }
}
