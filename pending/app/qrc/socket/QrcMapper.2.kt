package app.qrc.socket

import java.util.UUID
import logging.Logger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import app.thread.Dispatcher

/**
 * This when must stay exhaustive. A new SessionCommand needs its own branch, and with this return
 * type it must also produce a ClientSubscribe.
 */
fun toSocketRequest(command: QrcSession.SessionCommand): ClientMessage.ClientSubscribe {
    return when (command) {
        is QrcSession.SessionCommand.CommandSubscribe -> ClientMessage.ClientSubscribe(sessionId = command.sessionId)
    }
}

/**
 * Pings give null because the listener answers them before mapping. Only the error kind is carried
 * over, so EventError.details keeps its null default.
 */
fun toSessionEvent(message: ServerMessage): QrcSession.SessionEvent? {
    return when (message) {
        is ServerMessage.ServerSubscribed -> QrcSession.SessionEvent.EventSubscribed(sessionId = message.sessionId)
        is ServerMessage.ServerScanned -> QrcSession.SessionEvent.EventScanned
        is ServerMessage.ServerProcessed -> QrcSession.SessionEvent.EventProcessed
        is ServerMessage.ServerCompleted -> QrcSession.SessionEvent.EventCompleted(ackUrl = message.ackUrl)
        is ServerMessage.ServerError -> QrcSession.SessionEvent.EventError(error = message.error)
        is ServerMessage.ServerCancelled -> null
    }
}

/**
 * The session starts in Initial. No socket is opened until ActionStart is sent.
 */
fun QrcSession.Companion.createSession(
    qrcScanId: UUID,
    okHttpClient: OkHttpClient,
    dispatchers: Dispatcher,
    logger: Logger
): QrcSession {

    // Each socket gets its own client carrying the scan's trace id
    val socketFactory: (String, WebSocketListener) -> WebSocket = { url, listener ->
        okHttpClient.newBuilder()
            .a(TraceIdInterceptor(traceId = qrcScanId))
            .build()
            .newWebSocket(
                Request.Builder().url(url).build(),
                listener
            )
    }
    return QrcSocket(
        socketFactory = socketFactory,
        dispatchers = dispatchers,
        parentLogger = logger
    )
}
