package payment.state

import app.cardreader.state.CardReaderState
import app.logging.Logger
import app.observable.Observer
import app.reader.info.create
import app.reader.prompt.ReaderMessage.CardPrompt
import app.reader.update.ReaderUpdateStatus
import app.thread.Dispatcher
import apdu.Packet
import bluetooth.ReaderSocket
import com.torlatro.sdk.feature.cardreader.payment.PaymentState
import com.torlatro.sdk.feature.cardreader.payment.PaymentStateBase
import payment.state.ReaderStateMachine.ReaderState

/**
 * Maps session actions and reader packets onto CardReaderState. Each transition returns either a
 * new state or the receiver itself, so returning `this` means the input was ignored.
 */
class PaymentStateMachine(
  private val device: ReaderSocket,
  private val transactionId: String,
  private val config: Dispatcher,
  private val logger: Logger,
  private val buffer: SequenceGenerator,
  private val effectFlow: Observer<ConnectionController.ConnectionState>
) : ReaderStateMachine {

  /**
   * Both batch states finish in TransactionAuthBatchDone. OnlinePinEntrance and an already-done
   * batch are returned unchanged, so a repeated action has no effect. Any other state goes to
   * rejectUnsupported.
   */
  private fun CardReaderState.resetState(action: SessionAction.TransactionAuthorizerBatchDone): CardReaderState {
    return when (this) {
      is ReaderState.TransactionAuthBatch ->
        ReaderState.TransactionAuthBatchDone(reader, readerInfo, session, transaction, transactionConfig)
      is ReaderState.TransactionAuthBatchStandby ->
        ReaderState.TransactionAuthBatchDone(reader, readerInfo, session, transaction, transactionConfig)
      is ReaderState.OnlinePinEntrance, is ReaderState.TransactionAuthBatchDone -> {
        this
      }
      else -> {
        rejectUnsupported(action)
      }
    }
  }

  /**
   * A nonzero packet status leaves the state as it is. Unlike insertCard, only
   * TransactionInitialized takes the UseAnotherCard prompt, so a prompt already on screen is not
   * replaced.
   */
  private fun CardReaderState.useAnotherCard(packet: Packet): CardReaderState {
    if (packet.status != 0) {
      return this
    }
    return if (this is ReaderState.TransactionInitialized) {
      ReaderState.TransactionMessageFromReader(
        reader,
        readerInfo,
        session,
        transaction,
        CardPrompt.UseAnotherCard,
        paymentRequest,
        context
      )
    } else {
      this
    }
  }

  private fun CardReaderState.applyTransactionResult(
    action: SessionAction.TransactionAuthorizerFailed
  ): CardReaderState {
    // Non-payment states and results for a different transaction id are ignored, so a late result
    // cannot move the current transaction.
    if (this !is PaymentState || transaction.id != action.transactionId) {
      return this
    }
    return when (this) {
      is ReaderState.TransactionAuthFastContactlessRequestSent -> {
        // The order of these checks matters. Detachment wins over declineOnFailure, which wins
        // over canRetry. A retryable failure cancels with the flag false and keeps
        // transactionConfig; otherwise the flag is true and the config is null.
        if (isDetached) {
          ReaderState.TransactionFailedDetachedFromReader(
            reader,
            readerInfo,
            session,
            transaction,
            transactionConfig,
            action.error
          )
        } else if (declineOnFailure) {
          ReaderState.TransactionDeclined(
            reader,
            readerInfo,
            session,
            transaction,
            transactionConfig,
            action.error
          )
        } else if (action.canRetry) {
          ReaderState.TransactionCanceling(
            reader,
            readerInfo,
            session,
            transaction,
            action.error,
            false,
            null,
            transactionConfig
          )
        } else {
          ReaderState.TransactionCanceling(
            reader,
            readerInfo,
            session,
            transaction,
            action.error,
            true,
            null,
            null
          )
        }
      }
      is ReaderState.TransactionAuthFastContactlessDeclinedOnHold -> {
        // On hold, detached or not, a failure always ends the transaction; there is no cancel or
        // retry path here.
        if (isDetached) {
          ReaderState.TransactionFailedDetachedFromReader(
            reader,
            readerInfo,
            session,
            transaction,
            transactionConfig,
            action.error
          )
        } else {
          ReaderState.TransactionDeclined(
            reader,
            readerInfo,
            session,
            transaction,
            transactionConfig,
            action.error
          )
        }
      }
      is ReaderState.TransactionAuthFastContactlessApproveOnHold -> {
        if (isDetached) {
          ReaderState.TransactionFailedDetachedFromReader(
            reader,
            readerInfo,
            session,
            transaction,
            transactionConfig,
            action.error
          )
        } else {
          ReaderState.TransactionDeclined(
            reader,
            readerInfo,
            session,
            transaction,
            transactionConfig,
            action.error
          )
        }
      }
      else -> {
        // `&&` binds tighter than `||`, so this reads (TransactionAuthRequired and
        // declineOnFailure) or TransactionAuthCanceled.
        if (this is ReaderState.TransactionAuthRequired && declineOnFailure ||
          this is ReaderState.TransactionAuthCanceled
        ) {
          ReaderState.TransactionDeclined(
            reader,
            readerInfo,
            session,
            transaction,
            transactionConfig,
            action.error
          )
        } else {
          // Every other payment state for this transaction cancels with the flag true. The
          // arguments after it are left to the constructor.
          ReaderState.TransactionCanceling(
            reader,
            readerInfo,
            session,
            transaction,
            action.error,
            true,
            null
          )
        }
      }
    }
  }

  /**
   * A nonzero status is ignored. An existing reader message is also overwritten, so InsertCard
   * replaces any earlier prompt.
   */
  private fun CardReaderState.insertCard(packet: Packet): CardReaderState {
    if (packet.status != 0) return this
    return when (this) {
      is ReaderState.TransactionInitialized ->
        ReaderState.TransactionMessageFromReader(
          reader,
          readerInfo,
          session,
          transaction,
          CardPrompt.InsertCard,
          paymentRequest,
          context
        )
      is ReaderState.TransactionMessageFromReader ->
        ReaderState.TransactionMessageFromReader(
          reader,
          readerInfo,
          session,
          transaction,
          CardPrompt.InsertCard,
          paymentRequest,
          context
        )
      else -> this
    }
  }

  private fun CardReaderState.applyRetry(action: SessionAction.TransactionAuthorizerFastContactLessRequest): CardReaderState {
    // Only TransactionAuthRequired for the same transaction id moves on, and it carries
    // declineOnFailure forward for the later failure handling.
    if (this is ReaderState.TransactionAuthRequired && transaction.id == action.transactionId) {
      return ReaderState.TransactionAuthFastContactlessRequestSent(
        reader,
        readerInfo,
        session,
        transaction,
        transactionConfig,
        declineOnFailure = declineOnFailure
      )
    }
    return this
  }

  /**
   * Appends the payload of [nextPacket] to the in-progress update status when it has the same type as [buffered].
   * @param state Current state
   * @param buffered Previously buffered packet
   * @param nextPacket Latest packet
   * */
  private fun applyStatusUpdate(
    state: ReaderState.UpdateBatching,
    buffered: Packet?,
    nextPacket: Packet
  ): CardReaderState {
    // With no buffered packet, or a change of packet type, the payload is dropped and the state is
    // kept.
    if (buffered == null || buffered.type != nextPacket.type) {
      return state
    }
    val updateStatus = state.readerInfo.updateStatus
    return if (updateStatus is ReaderUpdateStatus.InProgress) {
      // Payloads accumulate while updateId and timestamp carry over. For example, packets [p1, p2]
      // plus payload p3 gives [p1, p2, p3] under the same updateId.
      val updated = ReaderUpdateStatus.InProgress(
        updateStatus.packets + nextPacket.payload,
        updateStatus.updateId,
        updateStatus.timestamp
      )
      val readerConfig = state.readerInfo
        .create(
          status = updated
        )
      // An update that runs during a transaction returns to TransactionStarted; without a
      // transaction it stays in UpdateBatch.
      if (state.transaction != null) {
        ReaderState.TransactionStarted(
          state.reader,
          readerConfig,
          state.session,
          state.transaction
        )
      } else {
        ReaderState.UpdateBatch(state.reader, readerConfig, state.session)
      }
    } else {
      // Batching is only valid while the update status is InProgress; any other status here is
      // treated as a broken invariant.
      throw AssertionError("Not expected update state [$updateStatus] for current state [$state]")
    }
  }

  private fun CardReaderState.applyCardResult(action: SessionAction.TransactionAuthorizerFastContactlessAbort): CardReaderState {
    // Only fast-contactless states of the same transaction fail. An abort for another transaction
    // is ignored.
    if (this is PaymentState.FastContactless && transaction.id == action.transactionId) {
      return ReaderState.TransactionFailedDetachedFromReader(
        reader,
        readerInfo,
        session,
        transaction,
        transactionConfig,
        action.error
      )
    }
    return this
  }

  private fun dispatchAction(action: SessionAction) {
    config.execute { processAction(action) }
  }

  /**
   * This follows the same pattern as resetState. The new state records the response with the flag
   * false, and repeats are no-ops.
   */
  private fun CardReaderState.applyPinEntry(action: SessionAction.TransactionAuthorizerFastContactlessDeclinedOnHold): CardReaderState {
    return when (this) {
      is ReaderState.TransactionAuthBatch ->
        ReaderState.TransactionAuthFastContactlessDeclinedOnHold(
          reader,
          readerInfo,
          session,
          transaction,
          transactionConfig,
          action.response,
          false
        )
      is ReaderState.TransactionAuthBatchStandby ->
        ReaderState.TransactionAuthFastContactlessDeclinedOnHold(
          reader,
          readerInfo,
          session,
          transaction,
          transactionConfig,
          action.response,
          false
        )
      is ReaderState.OnlinePinEntrance, is ReaderState.TransactionAuthFastContactlessDeclinedOnHold -> {
        this
      }
      else -> {
        rejectUnsupported(action)
      }
    }
  }

  private fun CardReaderState.applyTransactionStart(action: SessionAction.TransactionAuthorizerFastContactlessFailed): CardReaderState {
    return when (this) {
      is ReaderState.TransactionAuthBatch ->
        ReaderState.TransactionAuthFastContactlessFailed(
          reader,
          readerInfo,
          session,
          transaction,
          transactionConfig,
          action.response,
          false
        )
      is ReaderState.TransactionAuthBatchStandby ->
        ReaderState.TransactionAuthFastContactlessFailed(
          reader,
          readerInfo,
          session,
          transaction,
          transactionConfig,
          action.response,
          false
        )
      is ReaderState.OnlinePinEntrance, is ReaderState.TransactionAuthFastContactlessFailed -> {
        this
      }
      else -> {
        rejectUnsupported(action)
      }
    }
  }

  private fun CardReaderState.applyTransactionComplete(action: SessionAction.CancelGratuity): CardReaderState {
    // The gratuity is cancelled on the transaction before the new state is built. Unlike
    // applyAbort, a mismatched state or transaction id is rejected rather than ignored.
    if (this is ReaderState.CancelGratuityRequested && transaction.id == action.transactionId) {
      transaction.cancelGratuity()
      return ReaderState.CancelingGratuity(
        reader,
        readerInfo,
        session,
        transaction,
        gratuityRequest,
        gratuityAmount,
        gratuityStyle,
        action.error
      )
    }
    return rejectUnsupported(action)
  }

  private fun CardReaderState.applyAbort(action: SessionAction.CancelTransaction): CardReaderState {
    // Cancellation only applies to payment states of the same transaction; everything else is
    // returned unchanged.
    if (this !is PaymentStateBase) {
      return this
    }
    if (transaction.id != action.transactionId) {
      return this
    }
    // Some states (PinEntrance, ShowingGratuityErrorMessage, both TransactionInitializing
    // variants) keep their type and only record the error. WaitingForGratuity goes to
    // CancelGratuityRequested, which applyTransactionComplete then handles. States not listed are
    // left unchanged.
    return when (this) {
      is ReaderState.TransactionStarted ->
        ReaderState.TransactionDeclined(
          reader,
          readerInfo,
          session,
          transaction,
          null,
          action.error,
          true
        )
      is ReaderState.PinEntrance ->
        ReaderState.PinEntrance(
          reader,
          readerInfo,
          session,
          transaction,
          pinRequest,
          pinContext,
          action.error
        )
      is ReaderState.SignatureCollecting ->
        ReaderState.TransactionDeclined(
          reader,
          readerInfo,
          session,
          transaction,
          null,
          action.error
        )
      is ReaderState.WaitingForGratuity ->
        ReaderState.CancelGratuityRequested(
          reader,
          readerInfo,
          session,
          transaction,
          gratuityRequest,
          gratuityAmount,
          gratuityStyle,
          action.error
        )
      is ReaderState.ShowingGratuityErrorMessage ->
        ReaderState.ShowingGratuityErrorMessage(
          reader,
          readerInfo,
          session,
          transaction,
          gratuityRequest,
          gratuityAmount,
          gratuityStyle,
          gratuityResult,
          message,
          action.error
        )
      is ReaderState.GratuityErrorMessageShown ->
        ReaderState.TransactionDeclined(
          reader,
          readerInfo,
          session,
          transaction,
          null,
          action.error,
          true
        )
      is ReaderState.FetchDescriptorsBatchResult ->
        ReaderState.FetchDescriptorsBatchWithMethod(
          reader,
          readerInfo,
          session,
          transaction,
          action.error
        )
      is ReaderState.HasDescriptors ->
        ReaderState.TransactionDeclined(
          reader,
          readerInfo,
          session,
          transaction,
          null,
          action.error,
          true
        )
      is ReaderState.TransactionInitializing ->
        ReaderState.TransactionInitializing(
          reader,
          readerInfo,
          session,
          transaction,
          paymentRequest,
          context,
          isFallback,
          action.error
        )
      is ReaderState.TransactionInitializingAlt ->
        ReaderState.TransactionInitializingAlt(
          reader,
          readerInfo,
          session,
          transaction,
          paymentRequest,
          context,
          isFallback,
          action.error
        )
      is ReaderState.TransactionInitialized ->
        ReaderState.TransactionCanceling(
          reader,
          readerInfo,
          session,
          transaction,
          action.error,
          false
        )
      is ReaderState.TransactionMessageFromReader ->
        ReaderState.TransactionCanceling(
          reader,
          readerInfo,
          session,
          transaction,
          action.error,
          false
        )
      is ReaderState.ReadingCard ->
        ReaderState.ReadingCardCanceled(
          reader,
          readerInfo,
          session,
          transaction,
          details,
          paymentRequest,
          context
        )
      is ReaderState.OnlinePinEntrance ->
        ReaderState.OnlinePinEntranceCanceled(
          reader,
          readerInfo,
          session,
          transaction,
          details,
          transactionConfig
        )
      is ReaderState.ProcessingPayment ->
        ReaderState.ProcessingPaymentCanceled(
          reader,
          readerInfo,
          session,
          transaction,
          transactionConfig,
          authorization,
          outcome
        )
      is ReaderState.PendingTransaction ->
        ReaderState.TransactionDeclined(
          reader,
          readerInfo,
          session,
          transaction,
          null,
          action.error,
          true
        )
      else -> this
    }
  }

  private fun CardReaderState.applyDeclined(action: SessionAction.TransactionAuthorizerDeclined): CardReaderState {
    // A detached fast-contactless state fails as detached. An attached one, like any other payment
    // state of this transaction, falls through to TransactionDeclined.
    if (this is PaymentState && transaction.id == action.transactionId) {
      if (this is ReaderState.TransactionAuthFastContactlessApproved) {
        if (isDetached) {
          return ReaderState.TransactionFailedDetachedFromReader(
            reader,
            readerInfo,
            session,
            transaction,
            transactionConfig,
            action.error
          )
        }
      } else if (this is ReaderState.TransactionAuthFastContactlessDeclinedOnHold) {
        if (isDetached) {
          return ReaderState.TransactionFailedDetachedFromReader(
            reader,
            readerInfo,
            session,
            transaction,
            transactionConfig,
            action.error
          )
        }
      } else if (this is ReaderState.TransactionAuthFastContactlessApproveOnHold && isDetached) {
        return ReaderState.TransactionFailedDetachedFromReader(
          reader,
          readerInfo,
          session,
          transaction,
          transactionConfig,
          action.error
        )
      }
      return ReaderState.TransactionDeclined(
        reader,
        readerInfo,
        session,
        transaction,
        transactionConfig,
        action.error
      )
    }
    return this
  }

  /**
   * The message includes both the state and the action, so a failure shows which transition was
   * refused.
   */
  class UnsupportedActionError(
    state: CardReaderState,
    action: SessionAction
  ) : AssertionError("Action $action is not supported in state $state")

  class UnexpectedCommandError(
    state: CardReaderState,
    packet: Packet
  ) :
    AssertionError("Command $packet is not expected in state $state")
}
