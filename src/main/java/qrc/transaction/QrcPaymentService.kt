/*
 * Extends the QR-code payment flow with a state machine driven by messages: callers pass
 * QrcServiceAction values to dispatch and observe QrcServiceState values through state. The state
 * types cover an initial step, fetching a URL, fetching a result with an acknowledgement URL,
 * socket states that each carry session details and a QrcSession, and two end states holding a
 * payment or a cancel reason. The action types cover start, cancel, and the results and errors
 * from session creation, in-store result retrieval and the socket.
 */
package qrc.transaction

import app.observable.Observable
import app.qrc.socket.QrcSession
import app.qrc.socket.RetrieveResult
import app.qrc.socket.SessionResult
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import java.util.UUID

abstract interface QrcPaymentService : QrcPaymentFlow {
    /**
     * dispatch carries inputs in, and this stream carries the resulting service state out.
     */
    val state: Observable<QrcServiceState>

    fun dispatch(action: QrcServiceAction)

    sealed class QrcServiceState(private val name: String) {
        object InitialServiceState : QrcServiceState("Initial")

        object FetchingUrlState : QrcServiceState("FetchingUrl")

        // Internal constructors on the states and actions below keep their creation inside this
        // module, while outside code can still read and match them.
        class FetchingResultState internal constructor(
                val ackUrl: String,
                val sessionReference: QrcSessionDetails
        ) : QrcServiceState("FetchingResult")

        // Every socket state carries the session details and the QrcSession; the prefixed name
        // makes ConnectingState print HasSocket.Connecting.
        sealed class HasSocketState(
                name: String,
                val sessionReference: QrcSessionDetails,
                val socket: QrcSession
        ) : QrcServiceState("HasSocket.$name") {
            class ConnectingState internal constructor(
                    state: QrcSessionDetails,
                    socket: QrcSession
            ) : HasSocketState("Connecting", state, socket)

            class SubscribingState internal constructor(
                    state: QrcSessionDetails,
                    socket: QrcSession
            ) : HasSocketState("Subscribing", state, socket)

            class SubscribedState internal constructor(
                    state: QrcSessionDetails,
                    socket: QrcSession
            ) : HasSocketState("Subscribed", state, socket)

            class ScannedServiceState internal constructor(
                    state: QrcSessionDetails,
                    socket: QrcSession
            ) : HasSocketState("Scanned", state, socket)

            class ProcessedState internal constructor(
                    state: QrcSessionDetails,
                    socket: QrcSession
            ) : HasSocketState("Processed", state, socket)
        }

        // requestId is private, so outside code sees only the payment.
        class CompletedServiceState internal constructor(
                private val requestId: UUID,
                val payment: QrcPayment
        ) : QrcServiceState("Completed")

        // Prints Failed without the cause; read reason for it.
        class FailedServiceState internal constructor(
                private val requestId: UUID,
                val reason: QrcCancelReason
        ) : QrcServiceState("Failed")

        override fun toString() = name
    }

    sealed class QrcServiceAction(private val name: String) {
        object StartAction : QrcServiceAction("Start")

        object CancelAction : QrcServiceAction("Cancel")

        sealed class CreateSessionRequestAction(name: String) : QrcServiceAction("CreateSessionRequest.$name") {
            /**
             * The label embeds the result's runtime class name, so a result of subclass X prints
             * CreateSessionRequest.Result(X).
             */
            class CreateSessionResult internal constructor(
                    val result: SessionResult
            ) : CreateSessionRequestAction("Result(${result::class.java.simpleName})")

            object CreateSessionError : CreateSessionRequestAction("Error")

            object LocationFetchFailAction : CreateSessionRequestAction("LocationFetchFail")
        }

        sealed class GetInStoreSessionResultAction(name: String) : QrcServiceAction("GetInStoreSessionResultRequest.$name") {
            class GetInStoreSessionResult internal constructor(val result: RetrieveResult) :
                    GetInStoreSessionResultAction("Result(${result::class.java.simpleName})")

            object GetInStoreSessionError : GetInStoreSessionResultAction("Error")
        }

        sealed class SocketStateChangedAction(name: String) : QrcServiceAction("SocketStateChanged.$name") {
            /**
             * The label interpolates the event's own toString.
             */
            class SocketEventAction internal constructor(val event: QrcSession.SessionEvent) :
                    SocketStateChangedAction("Event($event)")

            object SocketReadyAction : SocketStateChangedAction("Ready")

            object SocketClosedAction : SocketStateChangedAction("Closed")
        }

        /**
         * Each action prints the dotted name built by its constructors, such as
         * SocketStateChanged.Ready.
         */
        override fun toString() = name
    }

    /**
     * Named but empty, so QrcPaymentService.QrcServiceFactory can serve as a receiver for
     * extension functions.
     */
    companion object QrcServiceFactory
}
