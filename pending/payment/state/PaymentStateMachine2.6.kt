package payment.state

import apdu.Packet
import apdu.buildCommand
import apdu.readExpiryDate
import app.analytics.Analytics
import app.cardpayment.PaymentOutcome
import app.lifecycle.Lifecycle
import app.logging.Logger
import app.observable.MutableValue
import app.reader.firmware.FirmwareStatus
import app.reader.update.DescriptorUpdate
import card.reader.CardEntryMethod
import card.reader.DisplayState
import card.reader.ReaderSession
import card.reader.ReaderState
import card.session.createFromDefaults
import card.session.createWithDefaults
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor

internal class PaymentStateMachine2 : ReaderStateMachine, DisplayState {

    private var userConfig: UserConfig? = null
    /**
     * These lateinit fields must be assigned before a reducer reads them; reading analytics or
     * clock early throws UninitializedPropertyAccessException.
     */
    private lateinit var lifecycle: Lifecycle
    private lateinit var readerId: String
    private lateinit var readerColor: ReaderColor
    private lateinit var analytics: Analytics
    private lateinit var eventSink: EventSink
    private lateinit var logger: Logger
    private lateinit var clock: Clock
    private lateinit var stateFlow: MutableValue<ReaderState>

    // Resolved once from the user's beta features
    private val isResetEnabled: Boolean by lazy(LazyThreadSafetyMode.NONE) { hasBetaResetFeature() }

    /**
     * Subclasses AssertionError, which is an Error rather than an Exception, so catch blocks for
     * Exception do not stop it.
     */
    class UnsupportedActionError(state: ReaderState, action: Action2) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * Thrown only by reduceInsertedCommand when a valid card-status reply arrives in a state that
     * cannot take it.
     */
    class UnexpectedCommandError(state: ReaderState, command: Packet) :
        AssertionError("Command $command is not expected in state $state")


    private fun reduceIdleAction(
        state: ReaderState,
        action: Action2.Disconnect,
    ): ReaderState {
        /**
         * Idle, Waiting and Processing ignore Disconnect; every other state, including
         * Disconnecting itself, maps to Disconnecting.
         */
        val staysInState = state is ReaderState.Idle
                || state is ReaderState.Waiting
                || state is ReaderState.Processing
        return if (staysInState) {
            state
        } else {
            ReaderStateMachine.State.Disconnecting
        }
    }

    private fun reduceStartAction(
        state: ReaderState,
        action: Action2.StartConfiguration,
    ): ReaderState {
        // Both descriptor-fetch variants lead to FetchingBatteryStats with a new session built
        // from defaults, using the action's name as the configurations.
        return when (state) {
            is ReaderStateMachine.State.FetchUpdateDescriptors -> {
                ReaderStateMachine.State.FetchingBatteryStats(
                    state.card,
                    state.result,
                    createFromDefaults(
                        ReaderSession.HOLDER,
                        configurations = action.name
                    )
                )
            }
            is ReaderStateMachine.State.FetchUpdateDescriptorsBatch -> {
                ReaderStateMachine.State.FetchingBatteryStats(
                    state.card,
                    state.result,
                    createFromDefaults(
                        ReaderSession.HOLDER,
                        configurations = action.name
                    )
                )
            }
            else -> keepState(state, action)
        }
    }

    /**
     * Any null in the userConfig, userInfo or betaFeatures chain gives false. Because
     * isResetEnabled is lazy, the first read fixes the value, and a userConfig assigned afterwards
     * is not seen.
     */
    private fun hasBetaResetFeature(): Boolean {
        return userConfig?.userInfo?.betaFeatures?.contains("payments-sdk-android-cardreader-reset") ?: false
    }

    private fun reduceProcessAction(
        state: ReaderState,
        action: Action2.RequestAuth,
    ): ReaderState {
        // The flush runs before the state is inspected, so it happens for every RequestAuth,
        // including those that end in Disconnected.
        analytics.flush()
        // States not matched below go to Disconnected rather than through keepState, so an
        // unexpected RequestAuth ends the connection instead of being ignored.
        return when (state) {
            is DescriptorUpdate.Succeeded -> {
                ReaderStateMachine.State.UpdateApplying(
                    state.card,
                    state.session,
                    state.result
                )
            }
            is ReaderStateMachine.State.ConnectionPending -> {
                ReaderStateMachine.State.Connecting
            }

            is ReaderStateMachine.State.Request -> {
                ReaderStateMachine.State.DeepSleep
            }

            is ReaderStateMachine.State.TransactionValidating -> {
                // The state is rebuilt with every field kept and the trailing flag forced to true;
                // a repeated RequestAuth yields the same result.
                ReaderStateMachine.State.TransactionValidating(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.descriptor,
                    true
                )
            }
            is ReaderStateMachine.State.TransactionValidated -> {
                ReaderStateMachine.State.TransactionValidated(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.approval,
                    true
                )
            }
            is ReaderStateMachine.State.TransactionAuthBatchWaiting -> {
                // A held batch authorization turns into a command failure only when a signature
                // was captured; without one the reader is disconnected.
                if (state.signature != null) {
                    ReaderStateMachine.State.TransactionAuthFastContactlessCommandFailed(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        state.transactionConfig
                    )
                } else {
                    ReaderStateMachine.State.Disconnected
                }
            }
            is ReaderStateMachine.State.TransactionAuthFastContactlessApproveOnHold -> {
                ReaderStateMachine.State.TransactionAuthFastContactlessCommandFailed(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig
                )
            }
            is ReaderStateMachine.State.SignatureCollected -> {
                ReaderStateMachine.State.SignatureCollected(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.nextState,
                    state.approval,
                    state.signature,
                    true
                )
            }
            is ReaderStateMachine.State.TransactionApproved -> {
                ReaderStateMachine.State.TransactionCompletedDetachedFromReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.approval
                )
            }
            else -> ReaderStateMachine.State.Disconnected
        }
    }

    private fun reduceResultAction(
        state: ReaderState,
        action: Action2.FailConfiguration,
    ): ReaderState {
        return when (state) {
            is ReaderStateMachine.State.FetchUpdateDescriptors -> {
                // The transaction id and approval come from the action, not the current state.
                ReaderStateMachine.State.ConfigurationFailing(
                    state.card,
                    action.transactionId,
                    action.approval
                )
            }
            is ReaderStateMachine.State.FetchUpdateDescriptorsBatch -> {
                ReaderStateMachine.State.ConfigurationFailing(
                    state.card,
                    action.transactionId,
                    action.approval
                )
            }
            else -> keepState(state, action)
        }
    }

    private fun reduceTimeoutAction(
        state: ReaderState,
        action: Action2.FailGratuity,
    ): ReaderState {
        return when {
            state is ReaderStateMachine.State.AwaitingGratuity -> {
                // A failure for a different transaction id leaves the state untouched, so a late
                // failure from an earlier transaction cannot end the current one.
                if (state.transaction.id == action.transactionId) {
                    ReaderStateMachine.State.TransactionFailed(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        createTransactionError = null,
                        failure = action.failure
                    )
                } else {
                    keepState(state, action)
                }
            }
            state is ReaderStateMachine.State.GratuityResult -> {
                if (state.transaction.id == action.transactionId) {
                    ReaderStateMachine.State.TransactionFailed(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        createTransactionError = null,
                        failure = action.failure
                    )
                } else {
                    keepState(state, action)
                }
            }
            else -> keepState(state, action)
        }
    }

    private fun reduceCancelAction(
        state: ReaderState,
        action: Action2.CancelGratuity,
    ): ReaderState {
        // Only a successful descriptor update reacts to CancelGratuity; every other state is
        // returned as is, bypassing keepState.
        return when (state) {
            is DescriptorUpdate.Succeeded -> {
                ReaderStateMachine.State.Disconnecting
            }
            else -> {
                state
            }
        }
    }

    private fun reduceAbortAction(
        state: ReaderState,
        action: Action2.FailInstallment,
    ): ReaderState {
        return when {
            state is ReaderStateMachine.State.InstallmentsRequested -> {
                // Same id rule as for gratuity failures: only a failure for the transaction in
                // progress moves to TransactionFailed.
                if (state.transaction.id == action.transactionId) {
                    ReaderStateMachine.State.TransactionFailed(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        createTransactionError = null,
                        failure = action.failure
                    )
                } else {
                    keepState(state, action)
                }
            }
            state is ReaderStateMachine.State.InstallmentSelected -> {
                if (state.transaction.id == action.transactionId) {
                    ReaderStateMachine.State.TransactionFailed(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        createTransactionError = null,
                        failure = action.failure
                    )
                } else {
                    keepState(state, action)
                }
            }
            else -> keepState(state, action)
        }
    }

    private fun reduceRetryAction(
        state: ReaderState,
        action: Action2.UpdateRebootTimeoutAction,
    ): ReaderState {
        // Only UpdateApplying advances; other Updating states go through keepState, while states
        // outside Updating are returned directly.
        return when (state) {
            is ReaderState.Updating -> {
                when (state) {
                    is ReaderStateMachine.State.UpdateApplying -> {
                        ReaderStateMachine.State.UpdateBatching(
                            state.card,
                            state.session,
                            state.result
                        )
                    }
                    else -> keepState(state, action)
                }
            }
            else -> {
                state
            }
        }
    }

    private fun reduceStatusCommand(
        state: ReaderState,
        command: Packet,
    ): ReaderState {
        // A FailurePending state turns any status reply into TransactionFailed using the failure
        // it already holds; the command's status is not read.
        return when (state) {
            is ReaderStateMachine.State.GratuityProvided -> {
                ReaderStateMachine.State.GratuityResult(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.gratuitySettings,
                    state.option,
                    state.percent,
                    if (command.status == 0) command.readExpiryDate() else 0L,
                    when (command.status) {
                        // Status codes map one to one to outcomes (0x12 is decimal 18); every
                        // unlisted status, including negative ones, becomes GeneralError.
                        0x0 -> PaymentOutcome.Ok
                        0x9 -> PaymentOutcome.Timeout
                        0x12 -> PaymentOutcome.Canceled
                        else -> PaymentOutcome.GeneralError
                    }
                )
            }
            is ReaderStateMachine.State.FailurePending -> {
                ReaderStateMachine.State.TransactionFailed(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    createTransactionError = null,
                    failure = state.failure
                )
            }
            else -> state
        }
    }

    private fun reduceFinishAction(
        state: ReaderState,
        action: Action2.FinishConfigurationCommand,
    ): ReaderState {
        // The configurations, options and fetcher come from the action; only the card is kept from
        // the state.
        return if (state is ReaderStateMachine.State.ConfigurationBatchResult) {
            ReaderStateMachine.State.ConfigurationCommunicationFinished(
                state.card,
                action.configurations,
                action.options,
                action.fetcher
            )
        } else {
            state
        }
    }

    private fun reduceCardAction(
        state: ReaderState,
        action: Action2.UpdateSetFailedAction,
    ): ReaderState {
        return when (state) {
            is ReaderStateMachine.State.UpdateFailed -> {
                // A failed update is rebuilt from its own fields only while firmware is Outdated;
                // otherwise the same instance is returned.
                if (state.session.firmwareStatus is FirmwareStatus.Outdated) {
                    ReaderStateMachine.State.UpdateFailed(
                        state.card,
                        state.session,
                        state.result
                    )
                } else {
                    state
                }
            }
            is ReaderStateMachine.State.UpdateStarted -> {
                // UpdateStarted fails straight to UpdateFailed regardless of firmware status.
                ReaderStateMachine.State.UpdateFailed(state.card, state.session, state.result)
            }
            else -> state
        }
    }

    private fun reduceCardPresence(
        state: ReaderState,
        entry: CardEntryMethod,
    ): ReaderState {
        // Each listed state is rebuilt with its session's entry method replaced; all other fields
        // are carried over and unlisted states are returned unchanged.
        return when (state) {
            is ReaderStateMachine.State.UpdateDescriptors -> {
                ReaderStateMachine.State.UpdateDescriptors(
                    state.card,
                    createWithDefaults(
                        state.session,
                        entry
                    ),
                    state.result,
                )
            }
            is ReaderStateMachine.State.UpdateDescriptorsBatch -> {
                ReaderStateMachine.State.UpdateDescriptorsBatch(
                    state.card,
                    createWithDefaults(
                        state.session,
                        entry
                    ),
                    state.result,
                )
            }
            is ReaderStateMachine.State.TransactionAuthorizerBatch -> {
                ReaderStateMachine.State.TransactionAuthorizerBatch(
                    state.card,
                    createWithDefaults(
                        state.session,
                        entry
                    ),
                    state.result,
                    state.transaction,
                    state.paymentConfig,
                    state.context,
                    state.command,
                    state.commandResponse
                )
            }
            is ReaderStateMachine.State.TransactionAuthorizer -> {
                ReaderStateMachine.State.TransactionAuthorizer(
                    state.card,
                    createWithDefaults(
                        state.session,
                        entry
                    ),
                    state.result,
                    state.transaction,
                    state.paymentConfig,
                    state.context
                )
            }
            is ReaderStateMachine.State.TransactionAuthorizerWithEntry -> {
                ReaderStateMachine.State.TransactionAuthorizerWithEntry(
                    state.card,
                    createWithDefaults(
                        state.session,
                        entry
                    ),
                    state.result,
                    state.transaction,
                    state.entryData,
                    state.paymentConfig,
                    state.context
                )
            }

            else -> state
        }
    }

    private fun reduceVoidAction(
        state: ReaderState,
        action: Action2.GetCardStatusAction,
    ): ReaderState {
        return when (state) {
            is ReaderStateMachine.State.TransactionAuthorizerFastContactlessDeclinedOnHold -> {
                // Only a status request for the held transaction's id moves on; a mismatched id
                // returns the state unchanged without keepState.
                if (state.transaction.id == action.transactionId) {
                    ReaderStateMachine.State.AwaitingCardStatus(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        state.transactionConfig,
                        state.approval
                    )
                } else {
                    state
                }
            }
            else -> state
        }
    }

    private fun reduceSignatureAction(
        state: ReaderState,
        action: Action2.UpdateSetRebootingAction,
    ): ReaderState {
        return when {
            state is ReaderState.Updating -> {
                // Only UpdateRebooting advances, carrying the action's run value into the next
                // state.
                when (state) {
                    is ReaderStateMachine.State.UpdateRebooting -> {
                        ReaderStateMachine.State.UpdateRunCommandAction(
                            state.card,
                            state.session,
                            state.result,
                            action.run
                        )
                    }
                    else -> keepState(state, action)
                }
            }
            else -> state
        }
    }

    private fun reduceNotPresentedCommand(
        state: ReaderState,
        command: Packet,
    ): ReaderState {
        // Same rebuild as reduceCardPresence, with the entry method fixed to NotPresented and a
        // wider set of states covered.
        return when (state) {
            is ReaderStateMachine.State.Connected -> {
                ReaderStateMachine.State.Connected(
                    state.card,
                    createWithDefaults(state.session, CardEntryMethod.NotPresented),
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.approval,
                )
            }
            is ReaderStateMachine.State.UpdateDescriptors -> {
                ReaderStateMachine.State.UpdateDescriptors(
                    state.card,
                    createWithDefaults(state.session, CardEntryMethod.NotPresented),
                    state.result,
                )
            }
            is ReaderStateMachine.State.UpdateDescriptorsBatch -> {
                ReaderStateMachine.State.UpdateDescriptorsBatch(
                    state.card,
                    createWithDefaults(state.session, CardEntryMethod.NotPresented),
                    state.result,
                )
            }
            is ReaderStateMachine.State.TransactionAuthorizerBatch -> {
                ReaderStateMachine.State.TransactionAuthorizerBatch(
                    state.card,
                    createWithDefaults(state.session, CardEntryMethod.NotPresented),
                    state.result,
                    state.transaction,
                    state.paymentConfig,
                    state.context,
                    state.command,
                    state.commandResponse,
                )
            }
            is ReaderStateMachine.State.ReadingCard -> {
                ReaderStateMachine.State.ReadingCard(
                    state.card,
                    createWithDefaults(state.session, CardEntryMethod.NotPresented),
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.approval,
                    state.command,
                )
            }
            is ReaderStateMachine.State.WaitingForCard -> {
                ReaderStateMachine.State.WaitingForCard(
                    state.card,
                    createWithDefaults(state.session, CardEntryMethod.NotPresented),
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.approval,
                )
            }
            is ReaderStateMachine.State.TransactionAuthorizerWithEntry -> {
                ReaderStateMachine.State.TransactionAuthorizerWithEntry(
                    state.card,
                    createWithDefaults(state.session, CardEntryMethod.NotPresented),
                    state.result,
                    state.transaction,
                    state.entryData,
                    state.paymentConfig,
                    state.context,
                )
            }
            is ReaderStateMachine.State.TransactionAuthorizerWithSelection -> {
                ReaderStateMachine.State.TransactionAuthorizerWithSelection(
                    state.card,
                    createWithDefaults(state.session, CardEntryMethod.NotPresented),
                    state.result,
                    state.transaction,
                    state.selectedOption,
                    state.paymentConfig,
                    state.context,
                )
            }
            else -> state
        }
    }

    private fun reduceAuthorizeAction(
        state: ReaderState,
        action: Action2.RequestValidation,
    ): ReaderState {
        return when (state) {
            is ReaderStateMachine.State.TransactionInitializing -> {
                // The command is stamped with clock.now() at reduce time, so reducing the same
                // action twice can produce commands with different timestamps.
                ReaderStateMachine.State.TransactionAuthorizerFcCompletedDetachedFromReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.paymentConfig,
                    action.transactionId,
                    buildCommand(action.data, clock.now()),
                )
            }
            else -> keepState(state, action)
        }
    }

    private fun reduceCompleteAction(
        state: ReaderState,
        action: Action2.UpdateRetryAction,
    ): ReaderState {
        return when (state) {
            is ReaderState.Updating -> {
                // A retry is accepted only from UpdateFailed and leads back to UpdateRebooting;
                // other Updating states go through keepState.
                when (state) {
                    is ReaderStateMachine.State.UpdateFailed -> {
                        ReaderStateMachine.State.UpdateRebooting(
                            state.card,
                            state.session,
                            state.result
                        )
                    }
                    else -> keepState(state, action)
                }
            }
            else -> state
        }
    }

    private fun reduceInsertedCommand(
        state: ReaderState,
        command: Packet,
    ): ReaderState {
        // A failed status or a payload that is not exactly one byte moves to Disconnecting
        // whatever the current state is, so the byte at index 0 is only read once both checks
        // pass.
        return if (command.status != 0 || command.size != 1) {
            ReaderStateMachine.State.Disconnecting
        } else {
            // Only the byte 0x01 counts as a card being present; every other value, such as 0x00
            // or 0x02, is treated as NotPresented.
            val cardIsPresent = command[0] == 0x01.toByte()
            val placement = if (cardIsPresent) CardEntryMethod.CardInserted else CardEntryMethod.NotPresented
            // Disconnecting absorbs a late card-status reply unchanged; any state not listed here
            // throws, so a new state that can receive this reply must be added explicitly.
            when (state) {
                is ReaderStateMachine.State.AwaitingCardStatus -> {
                    ReaderStateMachine.State.Connected(
                        state.card,
                        createWithDefaults(state.session, placement),
                        state.result,
                        state.transaction,
                        state.transactionConfig,
                        state.approval
                    )
                }
                is ReaderStateMachine.State.FallingInSleep -> {
                    // The reply wakes the reader into Ready, recording whether a card was
                    // inserted.
                    val session = createWithDefaults(state.session, placement)
                    ReaderStateMachine.State.Ready(state.card, session, state.result)
                }
                is ReaderStateMachine.State.TransactionAuthorizerFcCompletedDetachedFromReader -> {
                    ReaderStateMachine.State.TransactionAuthorizerBatch(
                        state.card,
                        createWithDefaults(state.session, placement),
                        state.result,
                        state.transaction,
                        state.paymentConfig,
                        state.context,
                        state.command,
                        state.commandResponse
                    )
                }
                is ReaderStateMachine.State.Disconnecting -> state
                else -> throw UnexpectedCommandError(state, command)
            }
        }
    }

    private fun reduceDeclineAction(
        state: ReaderState,
        action: Action2.InitTransactionFailed,
    ): ReaderState {
        // Both states fail with the action's error and a null createTransactionError.
        return when (state) {
            is ReaderStateMachine.State.TransactionInitializing -> {
                ReaderStateMachine.State.TransactionFailed(
                    state.card, state.session, state.result,
                    state.transaction, createTransactionError = null, failure = action.error
                )
            }
            is ReaderStateMachine.State.TransactionAuthorizerFastContactlessFailed -> {
                ReaderStateMachine.State.TransactionFailed(
                    state.card, state.session, state.result,
                    state.transaction, createTransactionError = null, failure = action.error
                )
            }
            else -> keepState(state, action)
        }
    }
}
