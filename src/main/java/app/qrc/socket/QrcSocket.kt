/*
 * Runs a state machine around one OkHttp WebSocket. Each external send and each listener callback
 * is posted to the dispatcher. There, applyAction computes the next state from the current one,
 * runs side effects such as closing the socket or writing a request, and stores the result. A
 * Start from the initial state creates the socket. The state becomes ready once the socket opens
 * and briefly shows each parsed server event. The socket is closed when the state leaves the
 * socket-holding group.
 */
package app.qrc.socket

import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observable
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import app.thread.Dispatcher

internal class QrcSocket(
    private val socketFactory: (String, WebSocketListener) -> WebSocket,
    private val dispatchers: Dispatcher,
    parentLogger: Logger2,
    stateStoreFactory: (((QrcSession.SessionState, QrcSession.SessionState) -> Unit)?) -> MutableValue<QrcSession.SessionState> =
        { MutableValue.create(QrcSession.SessionState.StateInitial, it) }
) : QrcSession {

    private val logger = parentLogger.get("QrcSocket")

    // No change callback is passed, so the default store starts at StateInitial without one.
    private val stateStore: MutableValue<QrcSession.SessionState> =
        stateStoreFactory(null)

    // Returns at once; the action is applied later on the dispatcher.
    override fun send(action: QrcSession.SessionAction) {
        dispatchers.post {
            applyAction(action)
        }
    }

    override val state: Observable<QrcSession.SessionState>
        get() = stateStore

    private fun applyAction(action: QrcSession.SessionAction) {
        // The side effects in handleTransition run inside the update lambda, after the new state
        // is computed and before it is returned for storing.
        stateStore.update { oldState ->
            val newState = when (action) {
                is QrcSession.SessionAction.ActionStart ->
                    oldState.onStart(socketFactory = socketFactory, url = action.url)
                // Stop and close both go to StateClosed from any state; since onStart only leaves
                // StateInitial, a closed session cannot be started again.
                QrcSession.SessionAction.ActionStop ->
                    QrcSession.SessionState.StateClosed
                is QrcSession.SessionAction.ActionSend -> oldState
                QrcSession.SessionAction.ActionInternal.ActionOnOpened ->
                    oldState.onOpened()
                QrcSession.SessionAction.ActionInternal.ActionOnClosed ->
                    QrcSession.SessionState.StateClosed
                is QrcSession.SessionAction.ActionInternal.ActionOnMessage ->
                    oldState.onMessage(event = action.event)
                is QrcSession.SessionAction.ActionInternal.ActionOnMessageDone ->
                    oldState.onMessageDone(event = action.event)
            }

            logger.log("State: $oldState -> $newState Action: $action")
            oldState.handleTransition(newState, action)

            newState
        }
    }

    private fun QrcSession.SessionState.handleTransition(
        newState: QrcSession.SessionState,
        action: QrcSession.SessionAction
    ) {
        // Example: Ready to Closed closes the socket with code 1000, while Ready to Event keeps it
        // open, since both states hold the socket.
        if (this is QrcSession.SessionState.HasSocket && newState !is QrcSession.SessionState.HasSocket)
            socket.close(code = 1000, reason = null)

        if (newState is QrcSession.SessionState.StateReady && action is QrcSession.SessionAction.ActionSend) {
            newState.socket.send(encodeClientMessage(toSocketRequest(action.request)).toString())
        }
    }

    private fun QrcSession.SessionState.onMessage(
        event: QrcSession.SessionEvent
    ): QrcSession.SessionState {
        // Events that arrive while the session is still opening or is already showing an event are
        // ignored.
        return when (this) {
            is QrcSession.SessionState.StateReady -> QrcSession.SessionState.StateEvent(
                event = event,
                socket = socket
            )
            else -> this
        }
    }

    private fun QrcSession.SessionState.onMessageDone(
        event: QrcSession.SessionEvent
    ): QrcSession.SessionState {
        // Only the event currently being shown returns the session to ready
        return when {
            this is QrcSession.SessionState.StateEvent && event === this.event ->
                QrcSession.SessionState.StateReady(socket = socket)
            else -> this
        }
    }

    private fun QrcSession.SessionState.onOpened(): QrcSession.SessionState {
        return when (this) {
            is QrcSession.SessionState.StateOpening -> QrcSession.SessionState.StateReady(socket = socket)
            else -> this
        }
    }

    private fun QrcSession.SessionState.onStart(
        url: String,
        socketFactory: (String, WebSocketListener) -> WebSocket
    ): QrcSession.SessionState {
        // The socket is created inside the state update with a fresh listener, and only from
        // StateInitial, so a repeated Start opens nothing new.
        return when (this) {
            is QrcSession.SessionState.StateInitial -> QrcSession.SessionState.StateOpening(
                socket = socketFactory(
                    url,
                    SocketListener()
                )
            )
            else -> this
        }
    }

    // OkHttp calls these methods on its own threads; each one only reposts work to the dispatcher,
    // so the state is changed only there.
    private inner class SocketListener : WebSocketListener() {
        override fun onOpen(
            webSocket: WebSocket,
            response: Response
        ) {
            dispatchers.post {
                super.onOpen(webSocket, response)
                applyAction(
                    QrcSession.SessionAction.ActionInternal.ActionOnOpened
                )
            }
        }

        /**
         * A failure is handled like a close and moves the session to StateClosed.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            dispatchers.post {
                super.onFailure(webSocket, t, response)
                applyAction(
                    QrcSession.SessionAction.ActionInternal.ActionOnClosed
                )
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            dispatchers.post {
                super.onMessage(webSocket, text)
                logger.log("Socket App -> Backup $text")
                val serverMessage =
                    parseServerMessage(text)
                when {
                    // Answer the server's ping with a pong
                    serverMessage == ServerMessage.ServerCancelled -> {
                        // The pong is written straight to the socket, bypassing the state machine,
                        // so it goes out in any state.
                        webSocket.send(
                            encodeClientMessage(ClientMessage.ClientPing).toString()
                        )
                    }
                    else -> serverMessage?.let(::toSessionEvent)?.let { event ->
                        applyAction(
                            QrcSession.SessionAction.ActionInternal.ActionOnMessage(
                                event
                            )
                        )
                        // Both actions run in the same dispatched task, so the state goes from
                        // Ready to Event and back to Ready in one pass; a null parse result
                        // produces no action.
                        applyAction(
                            QrcSession.SessionAction.ActionInternal.ActionOnMessageDone(
                                event
                            )
                        )
                    }
                }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            dispatchers.post {
                super.onClosed(webSocket, code, reason)
                applyAction(
                    QrcSession.SessionAction.ActionInternal.ActionOnClosed
                )
            }
        }
    }

}
