package qrc.transaction

import qrc.analytics.QrcAnalytics
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import app.payment.ReaderStateSource
import app.payment.ReaderStateSource.ReaderState
import app.qrc.socket.QrcApi
import app.qrc.socket.QrcSession
import app.qrc.socket.QrcSession.SessionAction.ActionSend
import app.qrc.socket.QrcSession.SessionAction.ActionStart
import app.qrc.socket.QrcSession.SessionAction.ActionStop
import app.qrc.socket.QrcSession.SessionCommand
import app.qrc.socket.QrcSession.SessionEvent
import app.qrc.socket.QrcSession.SessionState
import app.qrc.socket.RetrieveResult
import app.qrc.socket.SessionResult
import app.thread.Dispatcher
import qrc.transaction.QrcPaymentService.QrcServiceAction
import qrc.transaction.QrcPaymentService.QrcServiceAction.CancelAction
import qrc.transaction.QrcPaymentService.QrcServiceAction.CreateSessionRequestAction
import qrc.transaction.QrcPaymentService.QrcServiceAction.CreateSessionRequestAction.CreateSessionError
import qrc.transaction.QrcPaymentService.QrcServiceAction.CreateSessionRequestAction.CreateSessionResult
import qrc.transaction.QrcPaymentService.QrcServiceAction.GetInStoreSessionResultAction
import qrc.transaction.QrcPaymentService.QrcServiceAction.GetInStoreSessionResultAction.GetInStoreSessionError
import qrc.transaction.QrcPaymentService.QrcServiceAction.GetInStoreSessionResultAction.GetInStoreSessionResult
import qrc.transaction.QrcPaymentService.QrcServiceAction.SocketStateChangedAction
import qrc.transaction.QrcPaymentService.QrcServiceAction.SocketStateChangedAction.SocketClosedAction
import qrc.transaction.QrcPaymentService.QrcServiceAction.SocketStateChangedAction.SocketEventAction
import qrc.transaction.QrcPaymentService.QrcServiceAction.SocketStateChangedAction.SocketReadyAction
import qrc.transaction.QrcPaymentService.QrcServiceAction.StartAction
import qrc.transaction.QrcPaymentService.QrcServiceState
import qrc.transaction.QrcPaymentService.QrcServiceState.CompletedServiceState
import qrc.transaction.QrcPaymentService.QrcServiceState.FailedServiceState
import qrc.transaction.QrcPaymentService.QrcServiceState.FetchingResultState
import qrc.transaction.QrcPaymentService.QrcServiceState.FetchingUrlState
import qrc.transaction.QrcPaymentService.QrcServiceState.HasSocketState
import qrc.transaction.QrcPaymentService.QrcServiceState.HasSocketState.ConnectingState
import qrc.transaction.QrcPaymentService.QrcServiceState.HasSocketState.ProcessedState
import qrc.transaction.QrcPaymentService.QrcServiceState.HasSocketState.ScannedServiceState
import qrc.transaction.QrcPaymentService.QrcServiceState.HasSocketState.SubscribedState
import qrc.transaction.QrcPaymentService.QrcServiceState.HasSocketState.SubscribingState
import qrc.transaction.QrcPaymentService.QrcServiceState.InitialServiceState

/**
 * Runs one QR-code payment as a state machine: actions go through dispatch, reduceState picks the
 * next QrcServiceState, and onMutate performs the side effects for each transition (network calls,
 * socket start/stop, subscription). The usual path is Initial, then FetchingUrl, Connecting,
 * Subscribing, Subscribed, Scanned, Processed, FetchingResult, and finally Completed; any step may
 * instead end in FailedServiceState.
 */
class QrcTransactionImpl(
    private val data: QrcCheckoutInfo,
    private val client: ReaderStateSource,
    private val sessionApi: QrcApi,
    private val sessionProvider: () -> QrcSession,
    private val locationProvider: LocationInfo,
    private val mutationListener: QrcAnalytics,
    private val dispatcher: Dispatcher,
    loggerFactory: Logger2,
    stateStoreFactory: (onMutate: (oldState: QrcServiceState, newState: QrcServiceState) -> Unit) -> MutableValue<QrcServiceState> = {
        MutableValue.create(InitialServiceState, it)
    },
) : QrcPaymentService {
    // Each log line carries the "QrcTransaction" tag plus the checkout id, so lines from
    // concurrent transactions can be told apart.
    private val logger = loggerFactory.get("QrcTransaction").get(data.id.toString())
    // The store is given onMutate as its mutation callback, so the side effects are driven by
    // state changes and the reducers stay free of I/O.
    private val store = stateStoreFactory(::onMutate)

    override val session get() = data
    // The store is exposed only as an Observable, so outside code can watch the state but can
    // change it only through dispatch.
    override val state: Observable<QrcServiceState> get() = store

    override fun dispatch(action: QrcServiceAction) {
        // The update runs inside dispatcher.post, not on the caller's stack, so dispatch can be
        // called from sessionApi callbacks, the socket observer and onMutate itself without
        // nesting store.update calls.
        dispatcher.post {
            // The reducer returns the very same instance for any action it ignores, so the
            // identity check below separates real transitions from no-ops.
            store.update { state ->
                val newState = reduceState(state, action)
                logger.log("State: $state -> $newState Action: $action")

                // Listener is only told about real transitions
                if (state !== newState) {
                    mutationListener.onTransition(state, newState, action)
                }

                // The value returned from the update block becomes the stored state.
                newState
            }
        }
    }

    // What a cancel does depends on the current state. Initial, FetchingUrl and the Connecting,
    // Subscribing, Subscribed and Scanned socket states fail with CancelledByMerchant. Processed,
    // FetchingResult and the two terminal states ignore it.
    override fun cancel() {
        dispatch(CancelAction)
    }

    // The call is fire-and-forget: its outcome is only logged and never dispatched, so a failed
    // delete does not change the transaction state.
    private fun cancelSession(sessionId: String) {
        sessionApi.deletePayment(sessionId) { result ->
            if (result is Success) {
                logger.log("Session cancellation with result ${result.value}")
            }
            if (result is Failure) {
                logger.error("Session cancellation failed", result.error)
            }
        }
    }

    // Runs when the state first becomes FetchingUrlState. Each outcome is turned into an action
    // that reduceActive handles.
    private fun createSession() {
        val location = locationProvider.location
        // Without a location no request is sent. LocationFetchFailAction moves FetchingUrlState to
        // Failed with LocationFetchFailed.
        if (location == null) {
            dispatch(CreateSessionRequestAction.LocationFetchFailAction)
            return
        }
        val coordinates = with(location) { QrcCoordinates(latitude, longitude) }
        // On Success the SessionResult is wrapped in CreateSessionResult. On Failure the error is
        // logged and CreateSessionError is dispatched, which reduceActive maps to NetworkError.
        sessionApi.createPayment(data.checkout, coordinates, data.currency) { result ->
            if (result is Success) {
                dispatch(CreateSessionResult(result.value))
            }
            if (result is Failure) {
                logger.error("Session creation failed", result.error)
                dispatch(
                    CreateSessionError
                )
            }
        }
    }

    // Called from onMutate with the ackUrl from FetchingResultState. reducePending maps the
    // outcome: a RetrieveResult becomes Completed or Failed, and a transport failure becomes
    // NetworkError.
    private fun getSession(sessionId: String) {
        sessionApi.postUrl(sessionId) { result ->
            if (result is Success) {
                dispatch(GetInStoreSessionResult(result.value))
            }
            if (result is Failure) {
                logger.error("Session get session result failed", result.error)
                dispatch(GetInStoreSessionError)
            }
        }
    }

    // Each block fires only on the edge where a state kind is entered or left, so calls where old
    // and new state are the same kind cause no repeated network or socket work.
    private fun onMutate(oldState: QrcServiceState, newState: QrcServiceState) {
        if (oldState !is FetchingUrlState && newState is FetchingUrlState) createSession()
        val wasHasSocket = oldState is HasSocketState
        // Entering the socket family happens only from FetchingUrl to Connecting. That is where
        // the new socket from sessionProvider is started with the session's wssUrl and observed.
        // Moving between socket substates does nothing here.
        if (!wasHasSocket && newState is HasSocketState) {
            newState.socket.send(ActionStart(newState.sessionReference.wssUrl))
            newState.socket.state.addObserver(sessionStateObserver)
        }
        // Leaving the socket family, whether to FetchingResult or Failed, detaches the observer
        // before stopping the socket, so the socket's own close does not come back as a
        // SocketClosedAction.
        if (wasHasSocket && newState !is HasSocketState) {
            oldState as HasSocketState
            oldState.socket.state.removeObserver(sessionStateObserver)
            oldState.socket.send(ActionStop)
        }
        val wasSubscribing = oldState is SubscribingState
        // The subscribe command goes out once, on entering SubscribingState. That state is only
        // reached after SocketReadyAction, so the socket is ready by then.
        if (!wasSubscribing && newState is SubscribingState) {
            val subscribeCommand = SessionCommand.CommandSubscribe(newState.sessionReference.qrcSessionUuid)
            newState.socket.send(ActionSend(subscribeCommand))
        }
        val wasFetchingResult = oldState is FetchingResultState
        // Example: Processed receives EventCompleted(ackUrl). The state becomes FetchingResult,
        // the block above stops the socket, and this line requests the result from that ackUrl.
        if (!wasFetchingResult && newState is FetchingResultState) getSession(newState.ackUrl)

        // A failure while the socket is open, including CancelledByMerchant, deletes the backend
        // session by its qrcSessionUuid. Failures from Initial or FetchingUrl have no
        // sessionReference, so nothing is deleted.
        if (wasHasSocket && newState is FailedServiceState) {
            val sessionId = (oldState as HasSocketState).sessionReference.qrcSessionUuid
            cancelSession(sessionId)
        }
        // FetchingResultState keeps its sessionReference so that a failed result lookup can still
        // delete the session.
        if (wasFetchingResult && newState is FailedServiceState) {
            val sessionId = (oldState as FetchingResultState).sessionReference.qrcSessionUuid
            cancelSession(sessionId)
        }
    }

    // Turns socket states into actions. Any SessionState other than Ready, Event and Closed is
    // ignored.
    private val sessionStateObserver = Observer<SessionState> {
        when (it) {
            is SessionState.StateReady -> dispatch(SocketReadyAction)
            is SessionState.StateEvent -> dispatch(SocketEventAction(it.event))
            is SessionState.StateClosed -> dispatch(SocketClosedAction)
            else -> Unit
        }
    }

    // Handles FetchingResultState, where only the result lookup matters. Example:
    // RetrieveResult.Forbidden gives Failed with FeatureNotEnabled. Cancel is ignored here because
    // the payment has already been reported as completed on the socket.
    private fun reducePending(
        state: FetchingResultState,
        action: QrcServiceAction,
    ): QrcServiceState = when (action) {
        is GetInStoreSessionResultAction -> {
            when (action) {
                is GetInStoreSessionResult -> {
                    when (val result = action.result) {
                        is RetrieveResult.Payment -> CompletedServiceState(data.id, result.payment)
                        is RetrieveResult.NotFound -> FailedServiceState(
                            data.id,
                            QrcCancelReason.TechnicalError
                        )

                        is RetrieveResult.Forbidden -> FailedServiceState(
                            data.id,
                            QrcCancelReason.FeatureNotEnabled
                        )

                        is RetrieveResult.Rejected -> FailedServiceState(
                            data.id,
                            QrcCancelReason.SellerDataError
                        )

                        is RetrieveResult.Unknown -> FailedServiceState(
                            data.id,
                            QrcCancelReason.BackendError
                        )
                    }
                }

                is GetInStoreSessionError -> FailedServiceState(
                    data.id,
                    QrcCancelReason.NetworkError
                )
            }
        }

        is CancelAction -> state
        else -> state
    }

    // Handles FetchingUrlState. Only a SessionResult.Session moves forward: it becomes
    // ConnectingState with a fresh socket from sessionProvider. Every other result becomes Failed
    // with a mapped reason, for example Conflict gives ActivationNotCompleted.
    private fun reduceActive(
        state: FetchingUrlState,
        action: QrcServiceAction,
    ): QrcServiceState = when (action) {
        is CreateSessionRequestAction -> {
            when (action) {
                is CreateSessionResult -> {
                    when (val result = action.result) {
                        is SessionResult.Session -> {
                            HasSocketState.ConnectingState(
                                result.session,
                                sessionProvider()
                            )
                        }

                        is SessionResult.Unprocessable -> FailedServiceState(
                            data.id,
                            QrcCancelReason.TechnicalError
                        )

                        is SessionResult.Conflict -> FailedServiceState(
                            data.id,
                            QrcCancelReason.ActivationNotCompleted
                        )

                        is SessionResult.NotFound -> FailedServiceState(
                            data.id,
                            QrcCancelReason.TechnicalError
                        )

                        is SessionResult.Forbidden -> FailedServiceState(
                            data.id,
                            QrcCancelReason.FeatureNotEnabled
                        )

                        // InvalidProductName is matched by equality, not by type, so it must stay
                        // a single object for this branch to match.
                        SessionResult.InvalidProductName -> FailedServiceState(
                            data.id,
                            QrcCancelReason.ProductWithoutDescription
                        )

                        is SessionResult.Rejected -> FailedServiceState(
                            data.id,
                            QrcCancelReason.SellerDataError
                        )

                        is SessionResult.Unknown -> FailedServiceState(
                            data.id,
                            QrcCancelReason.BackendError
                        )
                    }
                }

                is CreateSessionError -> FailedServiceState(data.id, QrcCancelReason.NetworkError)

                is CreateSessionRequestAction.LocationFetchFailAction -> FailedServiceState(
                    data.id,
                    QrcCancelReason.LocationFetchFailed
                )
            }
        }

        is CancelAction -> FailedServiceState(data.id, QrcCancelReason.CancelledByMerchant)
        else -> state
    }

    // Handles ConnectingState. Only SocketReadyAction moves forward, to Subscribing. A close, or
    // any event arriving before ready, fails with TechnicalError, which also stops the socket and
    // deletes the session in onMutate.
    private fun reduceAwaitingPayment(
        state: ConnectingState,
        action: QrcServiceAction,
    ): QrcServiceState = when (action) {
        is SocketStateChangedAction -> {
            when (action) {
                is SocketReadyAction -> SubscribingState(
                    state.sessionReference,
                    state.socket
                )

                is SocketClosedAction -> FailedServiceState(data.id, QrcCancelReason.TechnicalError)
                is SocketEventAction -> FailedServiceState(data.id, QrcCancelReason.TechnicalError)
            }
        }

        is CancelAction -> FailedServiceState(data.id, QrcCancelReason.CancelledByMerchant)
        else -> state
    }

    // Handles ProcessedState. Only EventCompleted or an error ends it. Repeated events and cancel
    // keep the same instance, so after processing the merchant can no longer cancel, and a socket
    // close fails with NetworkError.
    private fun reduceCollecting(
        state: ProcessedState,
        action: QrcServiceAction,
    ): QrcServiceState = when (action) {
        is SocketStateChangedAction -> {
            when (action) {
                is SocketEventAction -> {
                    when (val event = action.event) {
                        is SessionEvent.EventSubscribed -> state
                        is SessionEvent.EventScanned -> state
                        is SessionEvent.EventProcessed -> state
                        is SessionEvent.EventCompleted -> FetchingResultState(
                            event.ackUrl, state.sessionReference
                        )

                        is SessionEvent.EventError -> FailedServiceState(
                            data.id,
                            event.error.toCancelReason()
                        )
                    }
                }

                is SocketClosedAction -> FailedServiceState(data.id, QrcCancelReason.NetworkError)
                is SocketReadyAction -> state
            }
        }

        is CancelAction -> state
        else -> state
    }

    // Handles ScannedServiceState. Events for earlier stages (Subscribed, Scanned) are repeats and
    // are ignored. EventProcessed and EventCompleted move forward.
    private fun reduceInitiated(
        state: ScannedServiceState,
        action: QrcServiceAction,
    ): QrcServiceState = when (action) {
        is SocketStateChangedAction -> {
            when (action) {
                is SocketEventAction -> {
                    when (val event = action.event) {
                        is SessionEvent.EventSubscribed -> state
                        is SessionEvent.EventScanned -> state
                        is SessionEvent.EventProcessed -> ProcessedState(
                            state.sessionReference,
                            state.socket
                        )

                        is SessionEvent.EventCompleted -> FetchingResultState(
                            event.ackUrl, state.sessionReference
                        )

                        is SessionEvent.EventError -> FailedServiceState(
                            data.id,
                            event.error.toCancelReason()
                        )
                    }
                }

                is SocketClosedAction -> FailedServiceState(data.id, QrcCancelReason.NetworkError)
                is SocketReadyAction -> state
            }
        }

        is CancelAction -> FailedServiceState(data.id, QrcCancelReason.CancelledByMerchant)
        else -> state
    }

    // Handles SubscribedState. Any later event can jump ahead: EventCompleted goes straight to
    // FetchingResult, skipping Scanned and Processed.
    private fun reduceProcessing(
        state: SubscribedState,
        action: QrcServiceAction,
    ): QrcServiceState = when (action) {
        is SocketStateChangedAction -> {
            when (action) {
                is SocketEventAction -> {
                    when (val event = action.event) {
                        is SessionEvent.EventSubscribed -> {
                            state
                        }

                        is SessionEvent.EventScanned -> ScannedServiceState(
                            state.sessionReference,
                            state.socket
                        )

                        is SessionEvent.EventProcessed -> ProcessedState(
                            state.sessionReference,
                            state.socket
                        )

                        is SessionEvent.EventCompleted -> FetchingResultState(
                            event.ackUrl, state.sessionReference
                        )

                        is SessionEvent.EventError -> FailedServiceState(
                            data.id,
                            event.error.toCancelReason()
                        )
                    }
                }

                is SocketClosedAction -> FailedServiceState(data.id, QrcCancelReason.NetworkError)
                is SocketReadyAction -> state
            }
        }

        is CancelAction -> FailedServiceState(data.id, QrcCancelReason.CancelledByMerchant)
        else -> state
    }

    // Handles SubscribingState, after the subscribe command has been sent. EventSubscribed
    // confirms it. The later events skip ahead in the same way as in reduceProcessing. A second
    // SocketReadyAction is ignored.
    private fun reduceFinishing(
        state: SubscribingState,
        action: QrcServiceAction,
    ): QrcServiceState = when (action) {
        is SocketStateChangedAction -> {
            when (action) {
                is SocketEventAction -> {
                    when (val event = action.event) {
                        is SessionEvent.EventSubscribed -> {
                            SubscribedState(state.sessionReference, state.socket)
                        }

                        is SessionEvent.EventScanned -> ScannedServiceState(
                            state.sessionReference,
                            state.socket
                        )

                        is SessionEvent.EventProcessed -> ProcessedState(
                            state.sessionReference,
                            state.socket
                        )

                        is SessionEvent.EventCompleted -> FetchingResultState(
                            event.ackUrl, state.sessionReference
                        )

                        is SessionEvent.EventError -> FailedServiceState(
                            data.id,
                            event.error.toCancelReason()
                        )
                    }
                }

                is SocketClosedAction -> FailedServiceState(data.id, QrcCancelReason.NetworkError)
                is SocketReadyAction -> state
            }
        }

        is CancelAction -> FailedServiceState(data.id, QrcCancelReason.CancelledByMerchant)
        else -> state
    }

    // StartAction has effect only here. In every other state it falls into the else branch and is
    // ignored.
    private fun reduceInitial(
        state: InitialServiceState,
        action: QrcServiceAction,
    ): QrcServiceState = when (action) {
        is StartAction -> {
            // The reader is checked for this checkout's amount before any network call. Only
            // IdleState lets the payment start. Any other reader state becomes a failure whose
            // reason comes from ReaderStateMapper.
            val readerState = client.stateFor(data.checkout.amount)
            when (readerState) {
                is ReaderState.IdleState -> FetchingUrlState
                else -> FailedServiceState(data.id, ReaderStateMapper.toCancelReason(readerState))
            }
        }

        is CancelAction -> FailedServiceState(data.id, QrcCancelReason.CancelledByMerchant)
        else -> state
    }

    // Routes to the reducer for the current state. Completed and Failed return themselves for
    // every action, so they are terminal: no further transitions, side effects or listener calls
    // follow.
    private fun reduceState(
        state: QrcServiceState,
        action: QrcServiceAction,
    ): QrcServiceState = when (state) {
        is InitialServiceState -> reduceInitial(state, action)
        is HasSocketState -> {
            when (state) {
                is ConnectingState -> reduceAwaitingPayment(state, action)
                is SubscribingState -> reduceFinishing(state, action)
                is SubscribedState -> reduceProcessing(state, action)
                is ScannedServiceState -> reduceInitiated(state, action)
                is ProcessedState -> reduceCollecting(state, action)
            }
        }

        is CompletedServiceState -> state
        is FailedServiceState -> state
        is FetchingUrlState -> reduceActive(state, action)
        is FetchingResultState -> reducePending(state, action)
    }

}
