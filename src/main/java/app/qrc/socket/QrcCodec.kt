/*
 * Translates between the socket's JSON text frames and typed message classes. parseServerMessage
 * reads the action, respondingTo and status fields and picks a ServerMessage. encodeClientMessage
 * builds the outgoing JSON objects. errorFromCode maps the numeric code carried by ERROR replies.
 * QrcSocket parses each incoming frame with the parser and encodes pongs and subscribe requests
 * with the encoder.
 */
package app.qrc.socket

import json.JsonFieldReader
import json.JsonObject2

fun parseServerMessage(text: String): ServerMessage? {
    val json = JsonObject2(text)
    // Branches are tried top to bottom, so an action of PING wins over any status. TIMED_OUT,
    // ERROR and FAILED match whatever respondingTo holds. SCANNED and CONFIRMED on STATE_CHANGE
    // both yield ServerScanned.
    return when {
        JsonFieldReader.getString(json, "action") == "PING" -> ServerMessage.ServerCancelled
        else -> {
            val respondingTo = JsonFieldReader.getString(json, "respondingTo")
            val status = JsonFieldReader.getString(json, "status")
            // Any pair not listed, such as STATE_CHANGE with an unknown status, falls through to
            // null.
            when {
                respondingTo == "STATE_CHANGE" && status == "SCANNED" -> ServerMessage.ServerScanned
                status == "TIMED_OUT" -> ServerMessage.ServerError(
                    error = QrcSession.SessionError.ErrorTimeout,
                    details = json.optJsonObject("payload")?.optString("message")
                )
                respondingTo == "STATE_CHANGE" && status == "CANCELLED" -> ServerMessage.ServerError(
                    error = QrcSession.SessionError.ErrorCancelled,
                    details = json.optJsonObject("payload")?.optString("message")
                )
                respondingTo == "SUBSCRIBE" && status == "OK" -> ServerMessage.ServerSubscribed(
                    sessionId = json.getJsonObject("payload").getString("qrcSessionUuid")
                )
                // The details lookup uses the optional getters, but the code is read with the
                // non-optional ones, so an ERROR frame is expected to carry a payload with a code.
                status == "ERROR" -> ServerMessage.ServerError(
                    error = errorFromCode(json.getJsonObject("payload").getInt("code")),
                    details = json.optJsonObject("payload")?.optString("message")
                )
                respondingTo == "STATE_CHANGE" && status == "COMPLETED" -> ServerMessage.ServerCompleted(
                    ackUrl = json.getJsonObject("payload").getString("ack_url")
                )
                respondingTo == "STATE_CHANGE" && status == "PROCESSED" -> ServerMessage.ServerProcessed
                respondingTo == "STATE_CHANGE" && status == "CONFIRMED" -> ServerMessage.ServerScanned
                status == "FAILED" -> ServerMessage.ServerError(
                    error = QrcSession.SessionError.ErrorFailed,
                    details = json.optJsonObject("payload")?.optString("message")
                )
                else -> null
            }
        }
    }
}

fun encodeClientMessage(message: ClientMessage): JsonObject2 = when (message) {
    is ClientMessage.ClientPing -> JsonObject2().apply {
        put("action", "PONG")
        put("respondingTo", "PING")
    }
    is ClientMessage.ClientSubscribe -> JsonObject2().apply {
        put("action", "SUBSCRIBE")
        // The session id goes under payload.qrcSessionUuid, the same key parseServerMessage reads
        // from a SUBSCRIBE OK reply.
        put("payload", JsonObject2().apply {
            put("qrcSessionUuid", message.sessionId)
        })
    }
}

/**
 * Example: code 1012 gives ErrorIllegalState, while an unlisted code such as 404 gives
 * ErrorUnknown(404), which prints as Unknown(404).
 */
private fun errorFromCode(code: Int): QrcSession.SessionError {
    return when (code) {
        1011 -> QrcSession.SessionError.ErrorCaptureIssue
        1012 -> QrcSession.SessionError.ErrorIllegalState
        500 -> QrcSession.SessionError.ErrorFailedToHandle
        else -> QrcSession.SessionError.ErrorUnknown(code)
    }
}
