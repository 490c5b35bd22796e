/*
 * Messages the client can send over the socket, which encodeClientMessage turns into JSON.
 */
package app.qrc.socket

sealed class ClientMessage {
    class ClientSubscribe(val sessionId: String) : ClientMessage()
    object ClientPing : ClientMessage()
}
