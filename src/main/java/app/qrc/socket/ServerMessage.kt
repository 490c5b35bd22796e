/*
 * Decoded server frames produced by parseServerMessage; ServerCancelled stands for the ping, and
 * errors carry a SessionError with optional details.
 */
package app.qrc.socket

sealed class ServerMessage {
    object ServerScanned : ServerMessage()
    object ServerProcessed : ServerMessage()
    // Keep-alive ping sent by the server
    object ServerCancelled : ServerMessage()
    class ServerSubscribed(val sessionId: String) : ServerMessage()
    class ServerCompleted(val ackUrl: String) : ServerMessage()
    class ServerError(val error: QrcSession.SessionError, private val details: String?) : ServerMessage()
}
