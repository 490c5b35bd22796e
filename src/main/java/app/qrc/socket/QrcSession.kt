/*
 * Declares the public contract of a socket-backed session: callers push SessionAction values
 * through send and watch SessionState through state. States holding a live WebSocket implement
 * HasSocket. The event, error and command types describe what the server reported or what the
 * client asked for. Each sealed type overrides toString with a short name used in log lines.
 */
package app.qrc.socket

import app.observable.Observable
import okhttp3.WebSocket

interface QrcSession {
    fun send(action: SessionAction)

    val state: Observable<SessionState>

    sealed class SessionState(private val name: String) {
        object StateInitial : SessionState("Initial")
        class StateOpening(override val socket: WebSocket) : SessionState("Opening"), HasSocket
        class StateReady(override val socket: WebSocket) : SessionState("Ready"), HasSocket
        class StateEvent(val event: SessionEvent, override val socket: WebSocket) : SessionState("Event"), HasSocket
        object StateClosed : SessionState("Closed")

        override fun toString() = name

        // Marks the states that own an open socket; a transition out of this group is what closes
        // the socket.
        interface HasSocket {
            val socket: WebSocket
        }
    }

    sealed class SessionAction(private val name: String) {
        class ActionStart(val url: String) : SessionAction("Start")
        object ActionStop : SessionAction("Stop")
        class ActionSend(val request: SessionCommand) : SessionAction("Send")

        /**
         * Names get a prefix, so ActionOnOpened prints as Internal.OnOpened; the socket listener
         * posts these actions, while callers post the others.
         */
        sealed class ActionInternal(name: String) : SessionAction("Internal.$name") {
            object ActionOnOpened : ActionInternal("OnOpened")
            object ActionOnClosed : ActionInternal("OnClosed")
            class ActionOnMessage(val event: SessionEvent) : ActionInternal("OnMessage($event)")
            class ActionOnMessageDone(val event: SessionEvent) : ActionInternal("OnMessageDone($event)")
        }

        override fun toString() = name
    }

    sealed class SessionEvent(private val name: String) {
        class EventSubscribed(private val sessionId: String) : SessionEvent("Subscribed")
        object EventScanned : SessionEvent("Scanned")
        object EventProcessed : SessionEvent("Processed")
        class EventCompleted(val ackUrl: String) : SessionEvent("Completed")
        /**
         * The name includes the error, so ErrorTimeout gives Error Timeout.
         */
        class EventError(val error: SessionError, val details: String? = null) : SessionEvent("Error $error")

        override fun toString() = name
    }

    sealed class SessionError(private val name: String) {
        /**
         * The code appears only in the name, for example Unknown(1005).
         */
        class ErrorUnknown(code: Int) : SessionError("Unknown($code)")
        object ErrorCaptureIssue : SessionError("CaptureIssue")
        object ErrorIllegalState : SessionError("IllegalState")
        object ErrorFailedToHandle : SessionError("FailedToHandle")
        object ErrorTimeout : SessionError("Timeout")
        object ErrorCancelled : SessionError("Cancelled")
        object ErrorFailed : SessionError("Failed")

        override fun toString() = name
    }

    sealed class SessionCommand(private val name: String) {
        class CommandSubscribe(val sessionId: String) : SessionCommand("Subscribe")

        override fun toString() = name
    }

    companion object {}
}
