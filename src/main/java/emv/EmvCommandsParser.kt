/*
 * Turns a JSON response into SignaturePoints that hold TLV commands. It takes them from the
 * EMV_COMMANDS array, or else from the single EMV_COMMAND string. The protocol state must match
 * one fixed value. JSON errors are rethrown as IOException.
 */
package emv

import app.http2.ApiResult
import json.JsonArray2
import json.JsonException
import json.JsonObject2
import card.reader.TlvMessage
import java.io.IOException

internal class EmvCommandsParser : ApiResult.Parser<SignaturePoints> {

    @Throws(IOException::class)
    override fun read(json: JsonObject2): SignaturePoints {

        return try {
            // Entries the factory turns into null are dropped, so an empty or all-invalid array
            // gives an empty list, and the single-command fallback isn't tried.
            val commands: List<TlvMessage>? = PaymentUtils.getArray(json, EMV_COMMANDS)?.let { array: JsonArray2 ->
                (0 until array.length()).map { array.getString(it) }.map {
                    TlvMessage.FACTORY.createFrom(it, true)
                }.filterNotNull()
                } ?: PaymentUtils.getString(json, EMV_COMMAND)?.let {
                    TlvMessage.FACTORY.createFrom(it, true)
                }?.let {
                    listOf(it)
                }

            val protocolState = PaymentUtils.getString(json, EMV_PROTOCOL_STATE)
            // The state is checked before the commands, so a response with both a wrong state and
            // no commands reports the state error.
            if ("ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED" != protocolState) {
                throw IOException("$EMV_PROTOCOL_STATE field is not match expected value")
            }

            commands ?: throw IOException("$EMV_COMMAND field is missed or null")

            SignaturePoints(commands)
        } catch (e: JsonException) {
            throw IOException("Syntax error", e)
        }
    }

    companion object {
        private const val EMV_COMMAND = "EMV_COMMAND"
        private const val EMV_COMMANDS = "EMV_COMMANDS"
        private const val EMV_PROTOCOL_STATE = "EMV_PROTOCOL_STATE"
    }
}
