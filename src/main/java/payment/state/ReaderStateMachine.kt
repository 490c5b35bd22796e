package payment.state

import apdu.Packet
import app.cardpayment.CardEntryMode
import app.cardpayment.InstallmentOption
import app.cardpayment.Label
import app.cardpayment.PaymentContext
import app.cardpayment.PaymentTransaction
import app.cardpayment.TransactionRequest
import app.cardreader.configurator.CardReadingFailed
import app.cardreader.configurator.CardReadingStarted
import app.cardreader.configurator.ConfigError
import app.cardreader.configurator.FetchRequest
import app.cardreader.configurator.ReaderResponse
import app.cardreader.configurator.StoreRequest
import app.cardreader.configurator.ValidationRequest
import app.cardreader.configurator.TerminalConfig
import app.cardreader.state.PaymentAction
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import card.reader.CardReaderInfo
import card.reader.Message2
import card.reader.ReaderConfigEvent
import card.reader.ReaderSession
import card.reader.ReaderStateListener
import card.reader.TlvMessage
import com.torlatro.sdk.feature.cardreader.payment.m0_2
import emv.HoldInfo
import gratuity.AmountTiming
import update.UpdateError

/**
 * A card reader's protocol state machine (Datecs V1, V2 and TouchV1): it takes reader events
 * through [onEvent] and publishes its current state through [getState]. The three machines and the
 * registries watching a reader (wake lock, deep sleep, secure channel, reset tracking) share the
 * [ReaderState] types below.
 */
interface ReaderStateMachine : ReaderStateListener {

    /**
     * The states a reader passes through. Once the reader is known, a state carries its [card] (the
     * reader's info), the [session] (entry method and last command result) and its configuration
     * [result]; payment states add the [PaymentState.transaction] and the authorization context
     * (transactionConfig).
     */
    sealed interface ReaderState : card.reader.ReaderState {
        // connection and registry states
        object Initial : ReaderState
        object AttachedToTransport : ReaderState
        class Connecting(val address: String) : ReaderState
        object Disconnected : ReaderState
        object Disconnecting : ReaderState
        object Invalid : ReaderState
        object InvalidKey : ReaderState
        object Unknown : ReaderState
        object DeepSleep : ReaderState
        object Unauthorized : ReaderState
        class VerifyKey(val response: Packet) : ReaderState
        class WakingUp(val data: ByteArray) : ReaderState
        class Resetting(val commandStatus: Int?) : ReaderState
        object ResetState : ReaderState

        // pairing (V2 bonder)
        class PairingStarted(val type: Byte, val challenge: ByteArray) : ReaderState
        class NonceShared(val nonce: ByteArray) : ReaderState
        class ConfirmShared(val sharedData: ByteArray) : ReaderState
        object DisplayingCheckValue : ReaderState
        object CheckValueConfirmed : ReaderState
        object CheckValueRejected : ReaderState
        object CheckValueTimeout : ReaderState
        object PairingFinished : ReaderState
        object PairingFailed : ReaderState

        // configuration
        class NotConfigured(val card: CardReaderInfo) : ReaderState
        class ConfigurationStarting(
            override val card: CardReaderInfo,
            val name: String,
            val request: TerminalConfig
        ) : CardReadingStarted, ReaderState
        class ConfigurationFailing(val card: CardReaderInfo, val error: ConfigError) : ReaderState
        class ConfigurationFailed(override val card: CardReaderInfo, override val error: ConfigError) : CardReadingFailed, ReaderState
        class ConfigurationStarted(val card: CardReaderInfo, val configuration: TerminalConfig) : FetchRequest, ReaderState {
            override val request get() = card
            override val busService get() = configuration
        }
        class ConfigurationBatch(
            val card: CardReaderInfo,
            val configuration: TerminalConfig,
            override val expected: List<TlvMessage>,
            override val commands: List<ByteArray>,
            override val context: String?
        ) : ValidationRequest, ReaderState
        class ConfigurationResult(
            val card: CardReaderInfo,
            val configuration: TerminalConfig,
            override val requestId: Long,
            override val context: String?
        ) : ReaderResponse, ReaderState {
            override val request get() = card
            override val busService get() = configuration
        }
        class ConfigurationCommunicationFinished(
            val card: CardReaderInfo,
            val configs: Map<String, Message2>,
            val store: SoftwareUpdateState,
            val result: PinBypassSupport
        ) : StoreRequest, ReaderState {
            override val request get() = card
            override val configVersion get() = configs
            override val configDate get() = store
            override val configId get() = result
        }
        class Configured(
            override val card: CardReaderInfo,
            val session: ReaderSession,
            val result: ConfigEntry
        ) : ReaderConfigEvent.ConfigurationFinished, ReaderState
        class FetchingBatteryStats(
            val card: CardReaderInfo,
            val result: ConfigEntry,
            val session: ReaderSession
        ) : ReaderState
        class FetchingCardPresenceStats(
            val card: CardReaderInfo,
            val result: ConfigEntry,
            val session: ReaderSession
        ) : ReaderState
        class Ready(val card: CardReaderInfo, val session: ReaderSession, val result: ConfigEntry) : ReaderState
        class WaitingForAmount(
            val card: CardReaderInfo,
            val session: ReaderSession,
            val result: ConfigEntry
        ) : ReaderState
        class SwitchingToReady(
            val card: CardReaderInfo,
            val session: ReaderSession,
            val result: ConfigEntry,
            val reason: String
        ) : ReaderState
        class SwitchingToUpdating(
            val card: CardReaderInfo,
            val session: ReaderSession,
            val result: ConfigEntry,
            val message: String
        ) : ReaderState
        class SwitchingToWaitingForAmount(
            val card: CardReaderInfo,
            val session: ReaderSession,
            val result: ConfigEntry,
            val reason: String
        ) : ReaderState

        // update
        class UpdateStarted(val card: CardReaderInfo, val session: ReaderSession, val result: ConfigEntry) : ReaderState
        class UpdateBatch(val card: CardReaderInfo, val session: ReaderSession, val result: ConfigEntry) : ReaderState
        class UpdateBatching(
            val card: CardReaderInfo,
            val session: ReaderSession,
            val result: ConfigEntry,
            val batch: List<TlvMessage>,
            val transaction: PaymentTransaction?
        ) : ReaderState
        class UpdateApplying(
            val card: CardReaderInfo,
            val session: ReaderSession,
            val result: ConfigEntry
        ) : ReaderState
        class UpdateRebooting(
            val card: CardReaderInfo,
            val session: ReaderSession,
            val result: ConfigEntry,
            val command: Packet
        ) : ReaderState
        class UpdateReconnecting(
            val card: CardReaderInfo,
            val session: ReaderSession,
            val result: ConfigEntry
        ) : ReaderState
        class UpdateFailed(val card: CardReaderInfo, val session: ReaderSession, val result: ConfigEntry, val error: UpdateError) : ReaderState
        class FetchUpdateDescriptorsBatch(
            val card: CardReaderInfo,
            val session: ReaderSession,
            val result: ConfigEntry,
            val descriptors: List<TlvMessage>
        ) : ReaderState

        // transaction
        class TransactionStarted(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction
        ) : PaymentState
        class HasFinalAmount(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction
        ) : PaymentState
        class HasGratuityValue(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction
        ) : PaymentState
        class HasDescriptors(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?
        ) : PaymentState
        class FetchDescriptorsBatchResult(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val descriptors: List<TlvMessage>
        ) : PaymentState
        class FetchDescriptorsBatchWithMethod(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val cause: m0_2
        ) : PaymentState
        class InstallmentSelected(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val installment: InstallmentOption
        ) : PaymentState
        class ShowingWaitingForInstallmentMessage(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val installments: List<InstallmentOption>,
            val selected: InstallmentOption?,
            val reason: m0_2?
        ) : PaymentState
        class WaitingForGratuity(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val gratuity: AmountTiming,
            val percent: Int,
            val allowCustom: Boolean,
            val command: Packet
        ) : PaymentState
        class GratuityTypeNotSupported(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val gratuity: AmountTiming,
            val percent: Int,
            val allowCustom: Boolean
        ) : PaymentState
        class GratuityProvided(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val gratuity: Long?
        ) : PaymentState
        class CancelingGratuity(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val gratuity: AmountTiming,
            val cause: m0_2
        ) : PaymentState
        class ShowingGratuityErrorMessage(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val gratuity: AmountTiming,
            val message: String,
            val cause: m0_2
        ) : PaymentState
        class TransactionInitializing(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val builder: TlvMessage.TlvBuilder,
            val command: Packet
        ) : PaymentState
        class TransactionInitializationFailed(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction
        ) : PaymentState
        class TransactionInitialized(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState
        class TransactionMessageFromReader(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val cardPrompt: PaymentAction.CardPrompt,
            val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState
        class SelectingExtApplication(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState
        class SelectingPaymentApp(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val command: Packet,
            val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState
        class SelectPaymentApp(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val applications: List<String>,
            val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState
        class PinEntrance(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val pinStatusByte: Byte,
            val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState
        class PinEntranceCanceledByApp(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val pinStatusByte: Byte,
            val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState
        class PinEntranceCanceledByReader(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val pinStatusByte: Byte,
            val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState
        class WrongPinEntered(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val lastAttempt: Boolean,
            val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState
        class OnlinePinEntranceRequested(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?
        ) : PaymentState
        class OnlinePinEntrance(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val pinStatusByte: Byte,
            val transactionConfig: PaymentContext?
        ) : PaymentState
        class OnlinePinEntranceCanceledByApp(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val pinStatusByte: Byte,
            val transactionConfig: PaymentContext?
        ) : PaymentState
        class OnlinePinEntranceCanceledByReader(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val pinStatusByte: Byte,
            val transactionConfig: PaymentContext?
        ) : PaymentState
        class TransactionCanceledByReader(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val cardEntryMode: CardEntryMode,
            val responses: List<ByteArray>,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState
        class TransactionConfirmedByReader(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val expiryDate: Long?,
            val responses: List<ByteArray>,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState
        class TransactionAuthRequired(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val responses: List<ByteArray>,
            val cardRemoved: Boolean = false
        ) : PaymentState
        class TransactionAuthBatch(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val descriptors: List<TlvMessage>,
            val responses: List<ByteArray>,
            val commands: List<Packet>
        ) : PaymentState
        class TransactionAuthBatchCollecting(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val descriptors: List<TlvMessage>,
            val responses: List<ByteArray>,
            val commands: List<Packet>
        ) : PaymentState
        class TransactionAuthBatchWaiting(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val descriptors: List<TlvMessage>,
            val responses: List<ByteArray>,
            val commands: List<Packet>,
            val onHold: HoldInfo?
        ) : PaymentState
        class TransactionAuthBatchStandby(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val descriptors: List<TlvMessage>,
            val responses: List<ByteArray>,
            val commands: List<Packet>
        ) : PaymentState
        class TransactionAuthBatchDone(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?
        ) : PaymentState
        class TransactionAuthCanceled(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val response: Packet
        ) : PaymentState
        class TransactionAuthFailed(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val cause: m0_2
        ) : PaymentState
        class TransactionAuthFastContactlessRequestSent(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val declineOnFailure: Boolean = false
        ) : PaymentState
        class TransactionAuthFastContactlessApproved(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val approval: TransactionRequest?,
            val reason: m0_2?
        ) : PaymentState
        class TransactionAuthFastContactlessApproveOnHold(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val approval: TransactionRequest?,
            val detached: Boolean
        ) : PaymentState
        class TransactionAuthFastContactlessDeclined(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val cause: m0_2?,
            val reason: m0_2?
        ) : PaymentState
        class TransactionAuthFastContactlessDeclinedOnHold(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val response: Packet?,
            val detached: Boolean
        ) : PaymentState
        class TransactionValidating(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val responses: List<ByteArray>,
            val needsSignature: Boolean = false
        ) : PaymentState
        class TransactionValidated(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val approval: TransactionRequest?,
            val isAutoApproved: Boolean
        ) : PaymentState
        class SignatureCollecting(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val approval: TransactionRequest?,
            val signature: Label?
        ) : PaymentState
        class SignatureCollected(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val approval: TransactionRequest?,
            val signature: Label?,
            val accepted: Boolean
        ) : PaymentState
        class TransactionApproved(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val approval: TransactionRequest?,
            val reason: m0_2?,
            val mastercardQuickChip: Boolean = false
        ) : PaymentState
        class TransactionDeclined(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val cause: m0_2?,
            val detached: Boolean = false
        ) : PaymentState
        class TransactionCanceling(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val cause: m0_2?,
            val shouldRetry: Boolean = false,
            val response: Packet? = null,
            val transactionConfig: PaymentContext? = null
        ) : PaymentState
        class TransactionCanceled(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val cause: m0_2?
        ) : PaymentState
        class TransactionCompleted(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val cause: m0_2?
        ) : PaymentState
        class TransactionCompletedDetachedFromReader(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val approval: TransactionRequest?
        ) : PaymentState
        class TransactionFailedDetachedFromReader(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val cause: m0_2
        ) : PaymentState
        class TransactionStoppingToSelectAccessibilityMode(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?
        ) : PaymentState

        // messages on the reader display
        class PaymentStarted(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val command: Packet?,
            val display: String
        ) : PaymentState
        class MessageShown(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val message: String,
            val options: TlvMessage.TlvBuilder?
        ) : PaymentState
        class ShowingMessage(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val message: String,
            val options: TlvMessage.TlvBuilder?
        ) : PaymentState
        class CardMessageShown(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val options: TlvMessage.TlvBuilder?
        ) : PaymentState
        class ShowingCardMessage(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val options: TlvMessage.TlvBuilder?
        ) : PaymentState
        class DisplayApprovedMessage(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val cardDetails: String?,
            val message: String,
            val dismissAt: Long
        ) : PaymentState
        class ShowingApprovedMessage(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val cardDetails: String?,
            val message: String
        ) : PaymentState
        class ApprovedMessageShown(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val displayDuration: Long
        ) : PaymentState
        class ShowingRemoveCardMessage(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val cardDetails: String?,
            val message: String
        ) : PaymentState
        class RemoveCard(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val command: Packet?,
            val message: String
        ) : PaymentState
        class WaitingCardStatus(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val command: Packet
        ) : PaymentState
        class CardIsRemoved(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?
        ) : PaymentState
        class ShowingPaymentCanceledMessage(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val cardDetails: String?,
            val message: String
        ) : PaymentState
        class PaymentCanceledMessageShown(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val cardDetails: String?
        ) : PaymentState
        class ShowingThankYouMessage(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val transactionConfig: PaymentContext?,
            val cardDetails: String?,
            val message: String
        ) : PaymentState
    }

    /** A state of a running payment: the reader it runs on and the transaction it is for. */
    sealed interface PaymentState : ReaderState {
        val card: CardReaderInfo
        val session: ReaderSession
        val result: ConfigEntry
        val transaction: PaymentTransaction
    }
}
