package app.cardpayment.statemachine

import app.observable.Observer
import app.thread.Dispatcher
import apdu.FrameWriter
import apdu.Packet
import apdu.buildCommand
import apdu.encodeText
import apdu.toCommand
import card.command.CommandPreset.DEFAULT
import card.reader.AccessibilityMode
import card.reader.AccessibilityProvider
import card.reader.ContrastOption
import payment.state.ReaderStateMachine
import payment.state.SequenceGenerator

/**
 * Drives one reader by turning each state change into a frame or socket action on store. Each
 * frame it builds takes a fresh value from context.next(), so frames carry increasing sequence
 * numbers in dispatch order.
 */
class CardPaymentStateMachine(
    val name: String,
    private val commandsFlow: () -> List<AccessibilityMode>,
    private val effectMapper: (AccessibilityMode) -> List<ContrastOption>?,
    private val scope: Dispatcher,
    private val store: SocketController,
    private val context: SequenceGenerator,
    private val stateHolder2: Observer<SocketController.ConnectionState>,
) : ReaderStateMachine, AccessibilityProvider {
    /**
     * Thrown when an action arrives in a state that does not handle it. As an AssertionError it is
     * unchecked and not caught by handlers written for Exception.
     */
    class UnsupportedActionError(state: card.reader.ReaderState, event: Action2) : AssertionError(
        "Action $event is not supported in state $state"
    )

    /**
     * Thrown when a reader command arrives in a state that does not expect it, with both named in
     * the message.
     */
    class UnexpectedCommandError(state: card.reader.ReaderState, command: Packet) : AssertionError(
        "Command $command is not expected in state $state"
    )

    /**
     * Sends the reader command or dispatches the follow-up action that belongs to the
     * state [to], entered from [from].
     */
    fun transition(from: card.reader.ReaderState, to: card.reader.ReaderState) {
        /**
         * Most branches below skip their send when from is the same state type as to, so
         * re-entering a state does not repeat the frame or use up a sequence number. Branches
         * without that guard send again on every entry.
         */
        when (to) {
            ReaderStateMachine.ReaderState.AttachedToTransport -> {
                // Re-entering this state would register stateHolder2 on store.state a second time,
                // so that transition fails fast instead.
                if (from is ReaderStateMachine.ReaderState.AttachedToTransport)
                    throw AssertionError("The state transition is not allowed")
                // Observer callbacks run on scope. The Processing and Reset branch removes this
                // observer, so those states end the subscription.
                store.state.addObserverWithContext(stateHolder2, scope)
            }

            is ReaderStateMachine.ReaderState.UpdateReconnecting,
            is ReaderStateMachine.ReaderState.Connecting,
                -> {
                // Connect is only dispatched from AttachedToTransport or UpdateApplying. Any other
                // origin is treated as a broken transition and throws.
                if (from !is ReaderStateMachine.ReaderState.AttachedToTransport &&
                    from !is ReaderStateMachine.ReaderState.UpdateApplying
                )
                    throw AssertionError("The state transition is not allowed")
                store.dispatch(
                    SocketController.SocketAction.Connect
                )
            }

            is ReaderStateMachine.ReaderState.ResetState -> {
                // context.next() is only called when a frame is actually built, so staying in
                // ResetState uses up no sequence number.
                val actionCancel = if (from !is ReaderStateMachine.ReaderState.ResetState) {
                    FrameWriter(
                        context.next(),
                        0x403
                    ).build()
                } else null
                if (actionCancel != null)
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            actionCancel
                        )
                    )
            }

            ///////////////////////////// Fetching battery stats
            is ReaderStateMachine.ReaderState.FetchingBatteryStats -> {
                // This has no self-transition guard: every entry, including from
                // FetchingBatteryStats itself, sends a new command with a new sequence number.
                val batterySequence = DEFAULT.buildCommand(
                    context.next()
                )
                store.dispatch(
                    SocketController.SocketAction.Send(
                        command = batterySequence
                    )
                )
            }

            ///////////////////////////// Fetching card presence stats
            is ReaderStateMachine.ReaderState.FetchingCardPresenceStats -> {
                // This has no self-transition guard, so each entry sends another 0x102 frame.
                // WaitingCardStatus and TransactionInitializing send the same frame only once.
                val cardPresenceSequence =
                    FrameWriter(
                        context.next(),
                        0x102
                    ).build()

                store.dispatch(
                    SocketController.SocketAction.Send(
                        command = cardPresenceSequence
                    )
                )
            }
            is ReaderStateMachine.ReaderState.SwitchingToReady -> {
                // Staying in SwitchingToReady keeps the display text already sent and does not
                // resend it.
                if (from !is ReaderStateMachine.ReaderState.SwitchingToReady) {
                    val waitingForCommandFlow =
                        FrameWriter(
                            context.next(),
                            0x501
                        )
                            .withPayload(to.E().encodeText(alignment = 3))
                            .build()
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            waitingForCommandFlow
                        )
                    )
                }
            }
            ////////////////////////////// Switching to waiting for amount
            is ReaderStateMachine.ReaderState.SwitchingToWaitingForAmount -> if (from !is ReaderStateMachine.ReaderState.SwitchingToWaitingForAmount) {

                val amountCommand = FrameWriter(
                    context.next(),
                    0x501
                ).withPayload(to.E().encodeText(alignment = 3))
                    .build()
                store.dispatch(
                    SocketController.SocketAction.Send(
                        command = amountCommand
                    )
                )
            }

            is ReaderStateMachine.ReaderState.TransactionInitializing -> {
                if (from !is ReaderStateMachine.ReaderState.TransactionInitializing) {
                    val checkCardStatsCommand = FrameWriter(
                        context.next(),
                        0x102
                    ).build()
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            checkCardStatsCommand
                        )
                    )
                }
            }
            is ReaderStateMachine.ReaderState.ConfigurationStarting -> {
                // ConfigurationStarting, ConfigurationFailing and SignatureCollecting send their
                // text on every entry, including re-entry into the same state.
                val startCommand = FrameWriter(
                    context.next(),
                    0x501
                ).withPayload(to.E().encodeText(alignment = 3))
                    .build()
                store.dispatch(
                    SocketController.SocketAction.Send(
                        command = startCommand
                    )
                )
            }
            is ReaderStateMachine.ReaderState.ConfigurationFailing -> {
                val failureCommand = FrameWriter(
                    context.next(),
                    0x501
                ).withPayload(to.E().encodeText(alignment = 3)).build()
                store.dispatch(
                    SocketController.SocketAction.Send(
                        command = failureCommand
                    )
                )
            }
            
            is ReaderStateMachine.ReaderState.SignatureCollecting -> {
                val clearUpPOS = FrameWriter(
                    context.next(),
                    0x501
                ).withPayload(
                    to.E()
                        .encodeText(alignment = 3)
                )
                    .build()

                store.dispatch(
                    SocketController.SocketAction.Send(
                        command = clearUpPOS
                    )
                )
            }
            
            
   
            // Part for accepting gratuity
            is ReaderStateMachine.ReaderState.WaitingForGratuity -> {
                if (from !is ReaderStateMachine.ReaderState.WaitingForGratuity) {
                    val gratuityAccept =
                        to.E()
                    // A null value sends nothing. bypass is set to false here, while the other
                    // sends in this method leave it at its default.
                    if (gratuityAccept != null) store.dispatch(
                        SocketController.SocketAction.Send(
                            gratuityAccept,
                            bypass = false
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.CancelingGratuity -> {
                // Staying in CancelingGratuity yields null, so the ?.let below skips the send and
                // no sequence number is used.
                when (from) {
                    is ReaderStateMachine.ReaderState.CancelingGratuity -> null
                    else -> {
                        FrameWriter(
                            context.next(),
                            0x406
                        ).build()
                    }
                }?.let {
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            it
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.ShowingGratuityErrorMessage -> {
                if (from !is ReaderStateMachine.ReaderState.ShowingGratuityErrorMessage) {
                    val displayExitMessage =
                        FrameWriter(
                            context.next(),
                            0x501
                        ).withPayload(
                            to.F().encodeText(alignment = 3)
                        ).build()

                    store.dispatch(
                        SocketController.SocketAction.Send(
                            displayExitMessage
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.ShowingWaitingForInstallmentMessage -> {
                if (from !is ReaderStateMachine.ReaderState.ShowingWaitingForInstallmentMessage) {
                    val displayExitMessage =
                        FrameWriter(
                            context.next(),
                            0x501
                        ).withPayload(
                            to.F().encodeText(alignment = 3)
                        ).build()

                    store.dispatch(
                        SocketController.SocketAction.Send(
                            displayExitMessage
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.TransactionInitializingAlt -> {
                if (from !is ReaderStateMachine.ReaderState.TransactionInitializingAlt) {
                    // Like SelectingPaymentApp, this sends the value from to.E() directly without
                    // wrapping it in a FrameWriter frame.
                    to.E().let {
                        store.dispatch(
                            SocketController.SocketAction.Send(
                                it
                            )
                        )
                    }
                }
            }

            is ReaderStateMachine.ReaderState.SelectingPaymentApp -> {

                if (from !is ReaderStateMachine.ReaderState.SelectingPaymentApp) {
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            to.E()
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.TransactionAuthBatchWaiting -> {
                if (from !is ReaderStateMachine.ReaderState.TransactionAuthBatchWaiting) {
                    // context.next() runs only inside the guard, so staying in this state does not
                    // advance the sequence.
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            to.E()
                                .toCommand(
                                    context.next()
                                )
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.PinEntranceCanceledByApp,
            is ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByApp,
                -> {
                // Both app-side PIN cancellations send the same 0x403 frame on every entry, with
                // no self-transition guard.
                FrameWriter(
                    context.next(),
                    0x403
                ).build().let {
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            it
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.WaitingCardStatus -> {
                if (from !is ReaderStateMachine.ReaderState.WaitingCardStatus) {
                    val batterySequence =
                        FrameWriter(
                            context.next(),
                            0x102
                        ).build()

                    store.dispatch(
                        SocketController.SocketAction.Send(
                            command = batterySequence
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.ShowingRemoveCardMessage -> {
                if (from !is ReaderStateMachine.ReaderState.ShowingRemoveCardMessage) {

                    store.dispatch(
                        SocketController.SocketAction.Send(
                            to.E()
                                .buildCommand(
                                    context.next()
                                )
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.DisplayApprovedMessage -> {
                // DisplayApprovedMessage, ShowingPaymentCanceledMessage and ShowingThankYouMessage
                // resend their text whenever they are entered, even from the same state.
                val displayExitMessage =
                    FrameWriter(
                        context.next(),
                        0x501
                    ).withPayload(
                        to.E().encodeText(alignment = 3)
                    ).build()

                store.dispatch(
                    SocketController.SocketAction.Send(
                        displayExitMessage
                    )
                )
            }

            is ReaderStateMachine.ReaderState.ShowingPaymentCanceledMessage -> {
                val showingExitMessage =
                    FrameWriter(
                        context.next(),
                        0x501
                    ).withPayload(
                        to.E().encodeText(alignment = 3)
                    ).build()

                store.dispatch(
                    SocketController.SocketAction.Send(
                        showingExitMessage
                    )
                )
            }

            is ReaderStateMachine.ReaderState.ShowingThankYouMessage -> {
                val displayThankYou = FrameWriter(
                    context.next(),
                    0x501
                ).withPayload(to.E().encodeText(alignment = 3)).build()

                store.dispatch(
                    SocketController.SocketAction.Send(
                        displayThankYou
                    )
                )
            }

            is ReaderStateMachine.ReaderState.TransactionAuthBatchDone -> {
                // Responses held by the previous state are replayed as ResponseActions with
                // command = null, one per element and in list order. Only TransactionAuthBatch and
                // TransactionAuthBatchStandby carry such responses. Any other origin dispatches
                // nothing.
                when (from) {
                    is ReaderStateMachine.ReaderState.TransactionAuthBatch -> from.E()
                        .map {
                            Action2.ResponseAction(
                                command = null,
                                response = it
                            )
                        }

                    is ReaderStateMachine.ReaderState.TransactionAuthBatchStandby -> from.E()
                        .map {
                            Action2.ResponseAction(
                                command = null,
                                response = it
                            )
                        }

                    else -> null
                }?.forEach {
                    // Dispatching asynchronously keeps the replayed actions from being handled
                    // inside this transition.
                    dispatchAsync(it)
                }
            }

            is ReaderStateMachine.ReaderState.TransactionCanceling -> {
                if (from !is ReaderStateMachine.ReaderState.TransactionCanceling) {
                    val cancelCurrentAction =
                        FrameWriter(
                            context.next(),
                            0x403
                        ).build()

                    store.dispatch(
                        SocketController.SocketAction.Send(
                            cancelCurrentAction
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.TransactionStoppingToSelectAccessibilityMode -> {
                if (from !is ReaderStateMachine.ReaderState.TransactionStoppingToSelectAccessibilityMode) {
                    val stoppingModes = FrameWriter(
                        context.next(),
                        0x403
                    ).build()
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            stoppingModes
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.TransactionCanceled -> {
                // Only a transition from TransactionCanceling can supply a response. From any
                // other state, or when its value is null, nothing is dispatched.
                val responseAction =
                    (from as? ReaderStateMachine.ReaderState.TransactionCanceling)?.E()?.let {
                        Action2.ResponseAction(
                            command = null,
                            response = it
                        )
                    }
                responseAction?.let {
                    dispatchAsync(it)
                }
            }

            is ReaderStateMachine.ReaderState.SwitchingToUpdating -> {
                if (from !is ReaderStateMachine.ReaderState.SwitchingToUpdating) {
                    val updatingCommand = FrameWriter(
                        context.next(),
                        0x501
                    ).withPayload(to.E().encodeText(alignment = 3))
                        .build()

                    store.dispatch(
                        SocketController.SocketAction.Send(
                            command = updatingCommand
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.UpdateBatching -> {
                if (from !is ReaderStateMachine.ReaderState.UpdateBatching) {

                    val updateAction = to.E()
                        .toCommand(
                            context.next()
                        )

                    // This send alone sets timeout = 10, so a slow update batch gets its own limit
                    // instead of the default.
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            updateAction,
                            timeout = 10
                        )
                    )

                }
            }

            is ReaderStateMachine.ReaderState.UpdateRebooting ->
                if (from !is ReaderStateMachine.ReaderState.UpdateRebooting) {
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            to.E()
                                .toCommand(
                                    context.next()
                                )
                        )
                    )
                }

            is ReaderStateMachine.ReaderState.TransactionCompletedDetachedFromReader -> {
                if (from !is ReaderStateMachine.ReaderState.TransactionCompletedDetachedFromReader) {
                    // Reported only on first entry, so staying detached does not queue repeated
                    // TransportDisconnectedActions.
                    dispatchAsync(
                        Action2.TransportDisconnectedAction
                    )
                }
            }

            is ReaderStateMachine.ReaderState.TransactionFailedDetachedFromReader -> {
                // Same rule as the completed case: one TransportDisconnectedAction per entry into
                // the failed detached state.
                if (from !is ReaderStateMachine.ReaderState.TransactionFailedDetachedFromReader) {
                    dispatchAsync(
                        Action2.TransportDisconnectedAction
                    )
                }
            }

            is card.reader.ReaderState.Waiting -> {
                // Disconnect is dispatched on every entry into Waiting, with no check on from.
                store.dispatch(
                    SocketController.SocketAction.Disconnect
                )
            }

            is card.reader.ReaderState.Processing, is card.reader.ReaderState.Reset -> {
                // This undoes the registration made on entering AttachedToTransport. Until then
                // stateHolder2 keeps getting connection state updates.
                store.state.removeObserver(stateHolder2)
            }
        }
    }

}
