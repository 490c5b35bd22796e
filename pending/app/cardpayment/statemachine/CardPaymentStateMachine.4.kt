package app.cardpayment.statemachine

import app.cardpayment.PaymentOutcome
import app.cardreader.configurator.ConfigurationEvent
import app.cardreader.session.SessionCommand
import app.cardreader.state.ReaderUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult
import app.logging.Logger
import app.observable.Observer
import app.reader.update.ReaderUpdateStatus
import app.reader.update.UpdateCommand
import app.thread.Dispatcher
import apdu.Packet
import apdu.buildCommand
import apdu.readExpiryDate
import apdu.toCommand
import card.reader.AccessibilityMode
import card.reader.AccessibilityProvider
import card.reader.CardEntryMethod
import card.reader.ContrastOption
import card.reader.ReaderCommand
import card.reader.ReaderState
import payment.state.ReaderStateMachine
import payment.state.ReaderStateMachine.State
import payment.state.SequenceGenerator

/**
 * Implements both ReaderStateMachine and AccessibilityProvider. Most reducers only build a new
 * state. The exceptions are sendIfConditionMet, which sends on the socket, and the reducers that
 * draw from sequenceGenerator.
 */
class CardPaymentStateMachine(
    private val readerName: String,
    private val accessibilityModes: () -> List<AccessibilityMode>,
    private val contrastOptions: (AccessibilityMode) -> List<ContrastOption>,
    private val dispatcher: Dispatcher,
    private val socketController: SocketController,
    private val logger: Logger,
    private val sequenceGenerator: SequenceGenerator,
    private val socketEvents: Observer<SocketController.SocketEvent>
) :
    ReaderStateMachine,
    AccessibilityProvider {

    /**
     * Extends AssertionError, which is an Error and not an Exception, so catch (e: Exception)
     * blocks let it through.
     */
    class UnsupportedActionError(state: ReaderState, action: Action)
        : AssertionError("Action $action is not supported in state $state") {

    }

    /**
     * Also an AssertionError, so it bypasses handlers that catch Exception.
     */
    class UnexpectedCommandError(state: ReaderState, command: Packet)
        : AssertionError("Command $command is not expected in state $state") {

    }

    // Actions that arrive while the reader is active but in an unexpected state are a programming error.
    private fun failUnsupported(state: ReaderState, action: Action): ReaderState {
        // Inactive states (connecting, attached, disconnecting, disconnected) return the state
        // unchanged, so actions that arrive late around a disconnect are dropped instead of
        // thrown.
        if (isActive(state)) {
            throw UnsupportedActionError(state, action)
        }
        return state
    }

    /**
     * Only the four states around connection setup and teardown count as inactive. Every other
     * state, including Idle, makes failUnsupported throw.
     */
    private fun isActive(state: ReaderState): Boolean {
        return !(state is State.Disconnecting ||
                state is State.Disconnected ||
                state is State.AttachedToTransport ||
                state is State.Connecting)
    }

    /**
     * There is no transaction id check, so this declines whichever transaction the gratuity state
     * holds.
     */
    private fun reduceAckAction(state: ReaderState, action: Action.FailGratuity): ReaderState {
        if (state is State.HasGratuityValue) {
            return State.TransactionDeclined(
                state.card(),
                state.session(),
                state.result(),
                state.transaction,
                null,
                action.commandResult
            )
        }
        if (state is State.GratuityProvided) {
            return State.TransactionDeclined(
                state.card(),
                state.session(),
                state.result(),
                state.transaction,
                null,
                action.commandResult
            )
        }
        return failUnsupported(state, action)
    }

    private fun reduceCommitAction(state: ReaderState, action: Action.DescriptorFetcherFailedAction): ReaderState {
        if (state is State.HasFinalAmount) {
            return State.TransactionDeclined(
                state.card(),
                state.session(),
                state.result(),
                state.transaction,
                null,
                action.commandResult
            )
        }
        return failUnsupported(state, action)
    }

    /**
     * Outside ConfigurationResult the action is ignored rather than rejected.
     */
    private fun reduceFinishAction(state: ReaderState, action: Action.FinishConfigurationAction): ReaderState {
        if (state is State.ConfigurationResult) {
            return State.ConfigurationCommunicationFinished(
                state.card(),
                action.config,
                action.message,
                action.commandId
            )
        }
        return state
    }

    /**
     * A card detected for a different transaction leaves the state unchanged.
     */
    private fun reduceDetectCardAction(state: ReaderState, action: Action.DetectCard): ReaderState {
        if (state is State.CardPresentStatus) {
            if (state.transaction.id == action.transactionId) {
                return State.CardDetected(
                    state.card(),
                    state.session(),
                    state.result(),
                    state.transaction,
                    state.transactionConfig,
                    state.batch()
                )
            }
        }
        return state
    }

    /**
     * A transactionId mismatch here does not leave the state unchanged. It falls through to
     * failUnsupported, which throws in any active state.
     */
    private fun reduceConfirmAction(state: ReaderState, action: Action.InitTransactionFailed): ReaderState {
        if (state is State.TransactionStarted) {
            if (state.transaction.id == action.transactionId) {
                return State.TransactionDeclined(
                    state.card(),
                    state.session(),
                    state.result(),
                    state.transaction,
                    null,
                    action.commandResult
                )
            }
        }
        if (state is State.TransactionAuthorized) {
            if (state.transaction.id == action.transactionId) {
                return State.TransactionDeclined(
                    state.card(),
                    state.session(),
                    state.result(),
                    state.transaction,
                    null,
                    action.commandResult
                )
            }
        }
        return failUnsupported(state, action)
    }

    /**
     * Only a matching canceledTransactionId moves these three card states to CardIsRemoved. A
     * stale id, or any other state, leaves the state unchanged without error.
     */
    private fun reduceCancelAction(state: ReaderState, action: Action.RemoveCard): ReaderState {
        if (state is State.CardInserted) {
            if (state.transaction.id == action.canceledTransactionId) {
                return State.CardIsRemoved(
                    state.card(),
                    state.session(),
                    state.result(),
                    state.transaction,
                    state.transactionConfig,
                    state.batch()
                )
            }
        } else if (state is State.CardPresentStatus) {
            if (state.transaction.id == action.canceledTransactionId) {
                return State.CardIsRemoved(
                    state.card(),
                    state.session(),
                    state.result(),
                    state.transaction,
                    state.transactionConfig,
                    state.batch()
                )
            }
        } else if (state is State.WaitingCardStatus) {
            if (state.transaction.id == action.canceledTransactionId) {
                return State.CardIsRemoved(
                    state.card(),
                    state.session(),
                    state.result(),
                    state.transaction,
                    state.transactionConfig,
                    state.batch()
                )
            }
        }
        return state
    }

    /**
     * Unconditional, so any state, including an inactive one, becomes Idle.
     */
    private fun reduceIdleAction(state: ReaderState, action: Action.ResetToIdle): ReaderState {
        return State.Idle
    }

    /**
     * The transaction is replaced by action.transaction, and the reader message carried by
     * TransactionMessageFromReader is not kept.
     */
    private fun reduceUpdateAction(state: ReaderState, action: Action.UpdateTransaction): ReaderState {
        if (state is State.TransactionMessageFromReader) {
            return State.TransactionInitialized(
                state.card(),
                state.session(),
                state.result(),
                action.transaction,
                state.paymentOptions(),
                state.context
            )
        }

        return state
    }

    /**
     * Each time this transition happens it draws a new sequence number for the built command.
     */
    private fun reduceRetryAction(state: ReaderState, action: Action.InitTransaction): ReaderState {
        if (state is State.HasGratuityValue) {
            return State.TransactionInitializing(
                state.card(),
                state.session(),
                state.result(),
                state.transaction,
                state.paymentOptions(),
                action.message,
                buildCommand(action.parameters, sequenceGenerator.next())
            )
        }
        return failUnsupported(state, action)
    }

    private fun reduceStartAction(state: ReaderState, action: Action.UpdateRunCommand): ReaderState {
        // Update actions are checked only while the state is a ReaderState.Aborted. Outside that,
        // they leave the state unchanged.
        if (state is ReaderState.Aborted) {
            if (state is State.UpdateBatch) {
                return State.UpdateBatching(state.card(), state.session(), state.result(), action.command)
            } else {
                return failUnsupported(state, action)
            }
        }
        return state
    }

    /**
     * Update flow handled here: UpdateStarted becomes UpdateBatch, which later goes to
     * UpdateBatching or UpdateRebooting.
     */
    private fun reduceSuspendAction(state: ReaderState, action: Action.UpdateSetBatch): ReaderState {
        if (state is ReaderState.Aborted) {
            if (state is State.UpdateStarted) {
                return State.UpdateBatch(state.card(), state.session(), state.result())
            } else {
                return failUnsupported(state, action)
            }
        }
        return state
    }

    private fun reduceRefreshAction(state: ReaderState, action: Action.UpdateSetInProgress): ReaderState {
        if (state is ReaderState.Aborted) {
            if (state is State.UpdateStarted) {
                // Only the first progress action, while the status is Preparing, switches it to
                // InProgress. Later UpdateSetInProgress actions return the state unchanged, so
                // their batch and progress are not recorded.
                if (state.session().updateStatus is ReaderUpdateStatus.Preparing) {
                    return State.UpdateStarted(
                        state.card(),
                        state.session().copy(
                            updateStatus = ReaderUpdateStatus.InProgress(
                                emptyList(),
                                action.batch,
                                action.progress
                            )
                        ), state.result()
                    )
                }

                return state
            } else {
                return failUnsupported(state, action)
            }
        }

        return state
    }

    /**
     * Both branches keep the session as it is, so updateStatus is not reset. UpdateFailed
     * therefore returns to UpdateStarted with its earlier status.
     */
    private fun reduceSettleAction(state: ReaderState, action: Action.UpdateRestart): ReaderState {
        if (state is State.UpdateStarted) {
            if (state.session().updateStatus is ReaderUpdateStatus.Preparing) {
                return State.UpdateStarted(state.card(), state.session(), state.result())
            }
        } else if (state is State.UpdateFailed) {
            return State.UpdateStarted(state.card(), state.session(), state.result())
        }

        return state
    }

    /**
     * Disconnect is ignored while Processing or Waiting. Every other state, including
     * Disconnected, moves to Disconnecting.
     */
    private fun reduceResetAction(state: ReaderState, action: Action.Disconnect): ReaderState {
        if (state is ReaderState.Processing || state is ReaderState.Waiting)
            return state
        return State.Disconnecting
    }

    /**
     * Every action goes through reduce inside getState().update, and each transition is logged
     * with both the old and the new state. An UnsupportedActionError thrown by a reducer
     * propagates out of this update.
     */
    private fun applyAction(action: Action): Boolean {
        return getState().update { state ->
            val newState = reduce(state, action)
            logger.log("State: $state -> $newState. Action: $action")
            newState
        }
    }

    private fun reduceHoldAction(state: ReaderState, action: Action.UpdateSetFailed): ReaderState {
        if (state is ReaderState.Aborted) {
            if (state is State.UpdateStarted) {
                return State.UpdateFailed(state.card(), state.session(), state.result(), action.message)
            } else if (state !is DescriptorUpdateResult) {
                return failUnsupported(state, action)
            }
        }
        return state
    }

    /**
     * As in reduceConfirmAction, a mismatched transactionId reaches failUnsupported and throws
     * while active.
     */
    private fun reduceRollbackAction(state: ReaderState, action: Action.FailInstallment): ReaderState {
        if (state is State.HasDescriptors) {
            if (state.transaction.id == action.transactionId) {
                return State.TransactionDeclined(
                    state.card(), state.session(), state.result(), state.transaction, null,
                    action.commandResult
                )
            }
        }

        if (state is State.WaitingForInstallment) {
            if (state.transaction.id == action.transactionId) {
                return State.TransactionDeclined(
                    state.card(), state.session(), state.result(), state.transaction, null,
                    action.commandResult
                )
            }
        }

        return failUnsupported(state, action)
    }

    private fun reduceTimeoutAction(state: ReaderState, action: Action.WaitForInstallment): ReaderState {
        if (state is State.HasDescriptors) {
            if (state.transaction.id == action.transactionId) {
                return State.ShowingWaitingForInstallmentMessage(
                    state.card(), state.session(), state.result(), state.transaction,
                    action.installments, action.message, null
                )
            }
        }
        return failUnsupported(state, action)
    }

    /**
     * The entry method is recorded only in these five states. In any other state the change is
     * lost, not deferred.
     */
    private fun applyConfigChange(state: ReaderState, event: CardEntryMethod): ReaderState {
        if (state is State.Ready) {
            return State.Ready(
                state.card(),
                state.session().copy(entryMethod = event),
                state.result()
            )
        }
        if (state is State.Configured) {
            return State.Configured(
                state.card(),
                state.session().copy(entryMethod = event),
                state.result()
            )
        }
        if (state is State.WaitingForGratuity) {
            return State.WaitingForGratuity(
                state.card(),
                state.session().copy(entryMethod = event),
                state.result(),
                state.transaction,
                state.paymentOptions(),
                state.context,
                state.gratuity(),
                state.config()
            )
        }
        if (state is State.TransactionInitialized) {
            return State.TransactionInitialized(
                state.card(),
                state.session().copy(entryMethod = event),
                state.result(),
                state.transaction,
                state.paymentOptions(),
                state.context
            )
        }
        if (state is State.TransactionMessageFromReader) {
            return State.TransactionMessageFromReader(
                state.card(),
                state.session().copy(entryMethod = event),
                state.result(),
                state.transaction,
                state.readerMessage(),
                state.paymentOptions(),
                state.context
            )
        }
        return state
    }

    /**
     * Each command kind is sent only in its matching state. Otherwise it is dropped with a log
     * line. Commands of any other type are neither sent nor logged. The state is always returned
     * unchanged.
     */
    private fun sendIfConditionMet(
        state: ReaderState, event: Action.ReaderEvent
    ): ReaderState {
        val command = event.command
        if (command is SessionCommand) {
            if (state is ReaderState.SessionOpen) {
                sendCommand(event.command)
            } else {
                logger.log("Command: $command was dropped. Condition is not met.")
            }
        } else if (command is ConfigurationEvent.BatchCommand) {
            if (state is State.ConfigurationBatch) {
                sendCommand(event.command)
            } else {
                logger.log("Command: $command was dropped. Condition is not met.")
            }
        } else if (command is UpdateCommand.FetchDescriptors) {
            if (state is State.FetchUpdateDescriptorsBatch) {
                sendCommand(event.command)
            } else {
                logger.log("Command: $command was dropped. Condition is not met.")
            }
        } else if (command is ReaderUpdate.Single) {
            if (state is State.FetchDescriptorsBatchResult) {
                sendCommand(event.command)
            } else {
                logger.log("Command: $command was dropped. Condition is not met.")
            }
        }
        return state
    }

    /**
     * Any state other than WaitingForAmount or CancelingGratuity ignores the packet.
     */
    private fun onCommandResult(state: ReaderState, command: Packet): ReaderState {
        if (state is State.WaitingForAmount) {
            // Status codes: 0 = success, 9 = timeout, 18 = canceled; anything else is a general error.
            return State.TransactionAuthorized(
                state.card(), state.session(), state.result(), state.transaction,
                state.amount(), state.attempts(), state.retry(), if (command.status == 0) {
                    // The expiry date is parsed only on success. Any other status stores 0L.
                    readExpiryDate(command)
                } else {
                    0L
                }, when (command.status) {
                    0 -> PaymentOutcome.Ok
                    18 -> PaymentOutcome.Canceled
                    9 -> PaymentOutcome.Timeout
                    else -> PaymentOutcome.GeneralError
                }
            )
        }

        // The decline carries the command stored in the state, not the incoming packet.
        if (state is State.CancelingGratuity) {
            return State.TransactionDeclined(
                state.card(), state.session(), state.result(), state.transaction,
                null,
                state.command()
            )
        }

        return state
    }

    /**
     * Every send draws the next sequence number, so resending the same command uses a different
     * number each time.
     */
    private fun sendCommand(command: ReaderCommand) {
        socketController.dispatch(
            SocketController.SocketAction.Send(
                toCommand(
                    command,
                    sequenceGenerator.next()
                )
            )
        )
    }

    private fun reduceResumeAction(state: ReaderState, action: Action.UpdateSetRebooting): ReaderState {
        if (state is ReaderState.Aborted) {
            if (state is State.UpdateBatch) {
                return State.UpdateRebooting(state.card(), state.session(), state.result(), action.command)
            } else {
                return failUnsupported(state, action)
            }
        }
        return state
    }

    /**
     * Only UpdateApplying can move to UpdateReconnecting. Any other Aborted state throws while
     * active.
     */
    private fun reduceDisconnectAction(state: ReaderState, action: Action.UpdateReconnect): ReaderState {
        if (state is ReaderState.Aborted) {
            if (state is State.UpdateApplying) {
                return State.UpdateReconnecting(state.card(), state.session(), state.result())
            } else {
                return failUnsupported(state, action)
            }
        }
        return state
    }

}
