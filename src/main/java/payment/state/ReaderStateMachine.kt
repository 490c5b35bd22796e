package payment.state

import apdu.Packet
import app.cardpayment.CardEntryMode
import app.cardpayment.CardRecordGroups
import app.cardpayment.InstallmentOption
import app.cardpayment.Label
import app.cardpayment.PaymentContext
import app.cardpayment.PaymentOutcome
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
import app.cardreader.state.AmountState
import app.cardreader.state.PaymentAction
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import card.reader.AccessibilityMode
import card.reader.CardReaderInfo
import card.reader.ContrastOption
import card.reader.Message2
import card.reader.ReaderConfigEvent
import card.reader.ReaderSession
import card.reader.ReaderStateListener
import card.reader.TlvMessage
import cardpayment.AwaitingCompletion
import com.torlatro.sdk.feature.cardreader.payment.CardInsertedEvent
import com.torlatro.sdk.feature.cardreader.payment.CardRemovedEvent
import com.torlatro.sdk.feature.cardreader.payment.PaymentReaderState
import com.torlatro.sdk.feature.cardreader.payment.PaymentState as SdkPaymentState
import com.torlatro.sdk.feature.cardreader.payment.SignaturePaymentState
import cardpayment.SignatureInfo
import com.torlatro.sdk.feature.cardreader.payment.PaymentFailure
import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult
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
        object Initial : ReaderState, card.reader.ReaderState.Idle
        object AttachedToTransport : ReaderState
        class Connecting(val address: String) : ReaderState, card.reader.ReaderState.Connecting
        object Disconnected : ReaderState, card.reader.ReaderState.Disconnected, card.reader.ReaderState.Processing
        object Disconnecting : ReaderState, card.reader.ReaderState.Waiting
        object Invalid : ReaderState, card.reader.ReaderState.Reset
        object InvalidKey : ReaderState
        object Unknown : ReaderState, card.reader.ReaderState.TimedOut
        object DeepSleep : ReaderState, card.reader.ReaderState.Sleeping
        object Unauthorized : ReaderState
        class VerifyKey(val challenge: app.update.storage.Cipher2) : ReaderState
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
        class NotConfigured(@JvmField val card: CardReaderInfo) : ReaderState, card.reader.ReaderState.PinRequested { override fun getCard() = card }
        class ConfigurationStarting(
            @JvmField val card: CardReaderInfo,
            val name: String,
            val request: TerminalConfig
        ) : CardReadingStarted, ReaderState { override fun getCard() = card }
        class ConfigurationFailing(val card: CardReaderInfo, val error: ConfigError, val message: String) : ReaderState
        class ConfigurationFailed(@JvmField val card: CardReaderInfo, override val error: ConfigError) : CardReadingFailed, ReaderState { override fun getCard() = card }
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
            @JvmField val card: CardReaderInfo,
            @JvmField val session: ReaderSession,
            val result: ConfigEntry
        ) : ReaderConfigEvent.ConfigurationFinished, ReaderState, card.reader.ReaderState.AmountRequested {
            override fun getCard() = card
            override fun getSession() = session
        }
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
        // an idle reader: its session shows it Connected with a running link, and asks for the amount screen once a card is presented
        class Ready(@JvmField val card: CardReaderInfo, @JvmField val session: ReaderSession, @JvmField val result: ConfigEntry) :
            ReaderState, card.reader.ReaderState.Ready, card.reader.ReaderState.SignatureRequested {
            override fun getCard() = card
            override fun getSession() = session
            override fun getResult() = result
        }
        // its session tells Hello (back to ready) once the card is no longer presented
        class WaitingForAmount(
            @JvmField val card: CardReaderInfo,
            @JvmField val session: ReaderSession,
            val result: ConfigEntry
        ) : ReaderState, card.reader.ReaderState.Completed {
            override fun getCard() = card
            override fun getSession() = session
        }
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
            val batch: List<TlvMessage> = emptyList(),
            val transaction: PaymentTransaction? = null,
            val command: TlvMessage.TlvBuilder? = null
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
        /** The update's descriptor commands and the reader's answers so far (the update registry's ResetEvent). */
        class FetchUpdateDescriptorsBatch(
            @JvmField val card: CardReaderInfo,
            val session: ReaderSession,
            val result: ConfigEntry,
            val descriptors: List<TlvMessage>,
            @JvmField val payloads: List<ByteArray> = emptyList(),
            @JvmField val context: String? = null
        ) : ReaderState, app.reader.update.ConversationEvent.ResetEvent {
            override fun getCard() = card
            override fun getState() = result
            override fun getCommands() = descriptors
            override fun getPayloads() = payloads
            override fun getContext() = context
        }

        // transaction
        class TransactionStarted(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction
        ) : PaymentState, SdkPaymentState.Initial, PaymentReaderState.AccessibilityConfigured
        // The payment's amount is settled (tip and installments chosen): the SDK's payment takes the reader's start from here.
        class HasFinalAmount(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction
        ) : PaymentState, PaymentReaderState.Started
        class HasGratuityValue(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction
        ) : PaymentState, app.cardpayment.PaymentRequest
        class HasDescriptors(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?
        ) : PaymentState
        class FetchDescriptorsBatchResult(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val descriptors: List<TlvMessage>,
            val payloads: List<ByteArray> = emptyList()
        ) : PaymentState, AmountState
        class FetchDescriptorsBatchWithMethod(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val cause: PaymentFailure
        ) : PaymentState, AmountState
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
            val reason: PaymentFailure?,
            val message: String = ""
        ) : PaymentState
        class WaitingForGratuity(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val gratuity: AmountTiming,
            val percent: Int,
            val allowCustom: Boolean,
            val command: Packet?
        ) : PaymentState, PaymentReaderState.GratuityRequested {
            override val options get() = gratuity
            override val amount get() = percent
            override val currency get() = allowCustom
        }
        class GratuityTypeNotSupported(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val gratuity: AmountTiming,
            val percent: Int,
            val allowCustom: Boolean
        ) : PaymentState, PaymentReaderState.GratuityRequested.Confirmation {
            override val options get() = gratuity
        }
        class GratuityProvided(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val gratuity: Long?,
            val outcome: PaymentOutcome? = null
        ) : PaymentState, app.cardpayment.PaymentResult {
            /** The reader's answer to the tip capture: the tip (or total) the customer entered, in the payment's tipping style. */
            override fun getStatus() = outcome
            override fun getElapsedMillis() = gratuity ?: 0L
            override fun timing() = transaction.amount2.tippingSettings!!.style
        }
        class CancelingGratuity(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val gratuity: AmountTiming,
            val cause: PaymentFailure
        ) : PaymentState
        class ShowingGratuityErrorMessage(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val gratuity: AmountTiming?,
            val message: String,
            val cause: PaymentFailure?,
            val limit: com.torlatro.sdk.feature.cardreader.payment.GratuityLimit? = null
        ) : PaymentState
        class TransactionInitializing(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val builder: TlvMessage.TlvBuilder,
            val command: Packet,
            val cancellation: PaymentFailure? = null
        ) : PaymentState
        class TransactionInitializingAlt(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val descriptors: List<TlvMessage> = emptyList(),
            val context: TlvMessage.TlvBuilder?,
            val options: TlvMessage.TlvBuilder?,
            val reason: PaymentFailure?,
            override val transactionConfig: PaymentContext? = null,
            val command: Packet? = null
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
            override val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState, PaymentReaderState.CardStatusChanged
        class TransactionMessageFromReader(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val cardPrompt: PaymentAction.CardPrompt,
            override val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState, PaymentReaderState.CardStatusChanged
        class SelectingExtApplication(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState
        class SelectingPaymentApp(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val command: Packet,
            override val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState
        class SelectPaymentApp(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val applications: List<String>,
            override val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState
        class PinEntrance(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val pinStatusByte: Byte,
            override val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState, PaymentReaderState.PinRequested {
            override val digits get() = pinStatusByte.toInt()
            override val info get() = result
        }
        class PinEntranceCanceledByApp(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val pinStatusByte: Byte,
            override val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState
        class PinEntranceCanceledByReader(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val pinStatusByte: Byte,
            override val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState
        class WrongPinEntered(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val lastAttempt: Boolean,
            override val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState, PaymentReaderState.WrongPin {
            override val attemptsLeft get() = lastAttempt
        }
        class OnlinePinEntranceRequested(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?
        ) : PaymentState
        class OnlinePinEntrance(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val pinStatusByte: Byte,
            override val transactionConfig: PaymentContext?
        ) : PaymentState, PaymentReaderState.PinRequested {
            override val digits get() = pinStatusByte.toInt()
            override val info get() = result
        }
        class OnlinePinEntranceCanceledByApp(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val pinStatusByte: Byte,
            override val transactionConfig: PaymentContext?
        ) : PaymentState
        class OnlinePinEntranceCanceledByReader(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val pinStatusByte: Byte,
            override val transactionConfig: PaymentContext?
        ) : PaymentState
        class TransactionCanceledByReader(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val cardEntryMode: CardEntryMode,
            val responses: List<ByteArray>,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState
        class TransactionConfirmedByReader(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val expiryDate: Long?,
            val responses: List<ByteArray>,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState, PaymentReaderState.Authorizing
        class TransactionAuthRequired(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val responses: List<ByteArray>,
            val cardRemoved: Boolean = false,
            val declineOnFailure: Boolean = false
        ) : PaymentState, PaymentReaderState.Authorizing, com.torlatro.sdk.feature.cardreader.payment.PaymentStateBase.PayloadState, SdkPaymentState.Configured {
            /** The card's answers go to the backend (CardReaderSessions); the card read, ReaderRegistry2 times the attempt from here. */
            override fun getPayloads() = responses
        }
        class TransactionAuthBatch(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val descriptors: List<TlvMessage>,
            val responses: List<ByteArray>,
            val commands: List<Packet>,
            val approval: TransactionRequest? = null,
            val onHold: HoldInfo? = null,
            val authStandbyFlag: Boolean = false,
            val previousRecord: Packet? = null
        ) : PaymentState, PaymentReaderState.Authorizing, com.torlatro.sdk.feature.cardreader.payment.PaymentStateBase.CardRead {
            /** The backend's commands run on the reader one by one (CardReaderSessions), then its approval or decline. */
            override fun getMessages() = descriptors
            override fun getPayloads() = responses
            override fun getRequest() = approval
            override fun getHoldInfo() = onHold
        }
        class TransactionAuthBatchCollecting(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val descriptors: List<TlvMessage>,
            val responses: List<ByteArray>,
            val commands: List<Packet>,
            val authStandbyFlag: Boolean = false,
            val previousRecord: Packet? = null,
            val previousScriptData: List<Packet> = emptyList()
        ) : PaymentState
        class TransactionAuthBatchWaiting(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val descriptors: List<TlvMessage>,
            val responses: List<ByteArray>,
            val commands: List<Packet>,
            val onHold: HoldInfo?,
            val pendingCommand: TlvMessage.TlvBuilder? = null,
            val approval: TransactionRequest? = null
        ) : PaymentState
        class TransactionAuthBatchStandby(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val descriptors: List<TlvMessage>,
            val responses: List<ByteArray>,
            val commands: List<Packet>,
            val authStandbyFlag: Boolean = false,
            val previousRecord: Packet? = null
        ) : PaymentState
        class TransactionAuthBatchDone(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?
        ) : PaymentState
        class TransactionAuthCanceled(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val response: Packet
        ) : PaymentState
        class TransactionAuthFailed(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val cause: PaymentFailure
        ) : PaymentState
        class TransactionAuthFastContactlessRequestSent(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val declineOnFailure: Boolean = false,
            val detached: Boolean = false
        ) : PaymentState
        class TransactionAuthFastContactlessApproved(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val approval: TransactionRequest?,
            val reason: PaymentFailure?,
            val detached: Boolean = false
        ) : PaymentState, com.torlatro.sdk.feature.cardreader.payment.PaymentStateBase.AuthorizeState {
            /** The backend's approval goes to the reader (CardReaderSessions); a detached reader cannot take a signature. */
            override fun getRequest() = approval
            override fun isCancelled() = detached
        }
        class TransactionAuthFastContactlessApproveOnHold(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val approval: TransactionRequest?,
            val detached: Boolean
        ) : PaymentState
        /** The reader took the backend's decline ([hold], its voucher): CardReaderSessions' decline step ends or restarts the payment. */
        class TransactionAuthFastContactlessDeclined(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val cause: PaymentFailure?,
            val reason: PaymentFailure?,
            val hold: HoldInfo? = null
        ) : PaymentState, com.torlatro.sdk.feature.cardreader.payment.PaymentStateBase.Held {
            override fun getHoldInfo() = hold
        }
        class TransactionAuthFastContactlessDeclinedOnHold(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val hold: HoldInfo?,
            val detached: Boolean
        ) : PaymentState
        class TransactionValidating(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val responses: List<ByteArray>,
            val needsSignature: Boolean = false
        ) : PaymentState, PaymentReaderState.Authorizing
        class TransactionValidated(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val approval: TransactionRequest?,
            val isAutoApproved: Boolean
        ) : PaymentState, com.torlatro.sdk.feature.cardreader.payment.PaymentStateBase.AuthorizeState {
            /** The validated approval goes to the reader (CardReaderSessions: ReaderUpdated, or the signature request); the flag: the link dropped while validating. */
            override fun getRequest() = approval
            override fun isCancelled() = isAutoApproved
        }
        class SignatureCollecting(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val approval: TransactionRequest?,
            override val options: Label,
            val message: String? = null
        ) : PaymentState, PaymentReaderState.SignatureRequested, SignaturePaymentState.Pending {
            /** The card as the backend's answer names it: CARD_TYPE, CARD_LAST_DIGITS, CARDHOLDER_NAME. */
            override val signature get() = SignatureInfo(approval?.refundRef.orEmpty(), approval?.cardId.orEmpty(), approval?.currencyCode)
            override fun getLabel() = options
            override fun getRequest() = approval
        }
        /** The cardholder's [signature] as drawn on the screen; [accepted]: rebuilt after the link dropped, already uploaded. */
        class SignatureCollected(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val approval: TransactionRequest?,
            @JvmField val label: Label,
            @JvmField val signature: CardRecordGroups,
            val accepted: Boolean
        ) : PaymentState, SignaturePaymentState.Captured {
            override fun getLabel() = label
            override fun getRequest() = approval
            override fun getSignature() = signature
            override fun isSignatureRequired() = !accepted
        }
        class TransactionApproved(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            override val approval: TransactionRequest,
            val reason: PaymentFailure?,
            val mastercardQuickChip: Boolean = false
        ) : PaymentState, SdkPaymentState.Finished, SdkPaymentState.Ended, PaymentReaderState.ResultReady, SdkPaymentState.Awaiting {
            /** Approved through fast contactless: completed detached from the reader. */
            override fun isCompleted() = mastercardQuickChip
            override fun getRequest() = approval
            override fun isApproved() = true
        }
        class TransactionDeclined(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val cause: PaymentFailure?,
            val detached: Boolean = false
        ) : PaymentState, SdkPaymentState.Cancelled, SdkPaymentState.Errored, PaymentReaderState.Failed {
            /** Why the payment failed (the backend's decline, the reader's cancel): the payment ends with it. */
            override fun getError() = cause as com.torlatro.sdk.feature.cardreader.payment.PaymentError
        }
        class TransactionCanceling(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val cause: PaymentFailure?,
            val shouldRetry: Boolean = false,
            val response: Packet? = null,
            override val transactionConfig: PaymentContext? = null
        ) : PaymentState
        class TransactionCanceled(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val cause: PaymentFailure?,
            val shouldRetry: Boolean = false
        ) : PaymentState
        class TransactionCompleted(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val cause: PaymentFailure?
        ) : PaymentState, PaymentReaderState.Completed, SdkPaymentState.Completed {
            /** The approval went to the payment with the approved state before it: it is not kept here. */
            override val approval: TransactionRequest? get() = null
        }
        class TransactionCompletedDetachedFromReader(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            override val approval: TransactionRequest?
        ) : PaymentState, PaymentReaderState.Completed, DetachedFromReader
        class TransactionFailedDetachedFromReader(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val cause: PaymentFailure
        ) : PaymentState, SdkPaymentState.Aborted {
            /** Reversed at the backend (datecs/abort) for the failure that ended it. */
            override fun getReason() = SdkPaymentState.Aborted.Reason { cause.toString() }
        }
        class TransactionStoppingToSelectAccessibilityMode(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val mode: AccessibilityMode,
            val options: List<ContrastOption>
        ) : PaymentState
        class SelectingAccessibilityMode(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, override val transactionConfig: PaymentContext?, override val mode: AccessibilityMode, override val options: List<ContrastOption>) : PaymentState, PaymentReaderState.AccessibilityOptionsRequested

        // messages on the reader display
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
            override val transactionConfig: PaymentContext?,
            val options: TlvMessage.TlvBuilder?
        ) : PaymentState
        class ShowingCardMessage(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val options: TlvMessage.TlvBuilder?
        ) : PaymentState
        class DisplayApprovedMessage(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val cardDetails: String?,
            val message: String,
            val dismissAt: Long
        ) : PaymentState, AwaitingCompletion
        class ShowingApprovedMessage(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val cardDetails: String?,
            val message: String
        ) : PaymentState, AwaitingCompletion
        class ApprovedMessageShown(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val displayDuration: Long
        ) : PaymentState
        class ShowingRemoveCardMessage(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val cardDetails: String?,
            val message: String
        ) : PaymentState
        class RemoveCard(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val cardDetails: String?,
            val message: String
        ) : PaymentState, CardInsertedEvent
        class WaitingCardStatus(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val command: Packet? = null
        ) : PaymentState
        /** The payment ended on the reader: the thank-you follows (V2, TouchV1; V1 takes it in TransactionApproved). */
        class CardIsRemoved(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?
        ) : PaymentState, SdkPaymentState.Ended
        class ShowingPaymentCanceledMessage(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val cardDetails: String?,
            val message: String
        ) : PaymentState
        class PaymentCanceledMessageShown(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val cardDetails: String?
        ) : PaymentState, app.cardpayment.PaymentListener
        class ShowingThankYouMessage(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val cardDetails: String?,
            val message: String
        ) : PaymentState

        // states only the V1 machine enters
        class ConfigurationRetryScheduled(
            val card: CardReaderInfo,
            val error: ConfigError,
            val descriptors: List<TlvMessage>,
            val commands: List<ByteArray>,
            val batchId: String
        ) : ReaderState
        class ConfigurationAborted(val card: CardReaderInfo, val error: ConfigError, val reason: String) : ReaderState
        class FetchingUpdateDescriptors(val card: CardReaderInfo, val update: DescriptorUpdateResult) : ReaderState
        class WaitingForInstallment(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val installments: List<InstallmentOption>,
            val selectedInstallment: InstallmentOption? = null,
            val cause: PaymentFailure? = null
        ) : PaymentState, PaymentReaderState.InstallmentsRequested {
            override val options get() = installments
        }
        class CancelGratuityRequested(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val gratuity: AmountTiming,
            val percent: Int,
            val allowCustom: Boolean,
            val cause: PaymentFailure
        ) : PaymentState
        class GratuityErrorMessageShown(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val gratuity: AmountTiming?,
            val message: String = ""
        ) : PaymentState
        class CardPresentStatus(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?
        ) : PaymentState, CardInsertedEvent
        class RemoveCardMessageShown(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val cardDetails: String?
        ) : PaymentState, CardRemovedEvent
        class ThankYouMessageShown(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val cardDetails: String? = null
        ) : PaymentState, app.cardpayment.PaymentEvent
        class TransactionAuthFastContactlessCommandFailed(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?
        ) : PaymentState
        /** The reader could not take the backend's approval: CardReaderSessions' cancel step aborts it (reversed at datecs/abort). */
        class TransactionAuthFcDisplayApprovedMessageFailed(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val approval: TransactionRequest?
        ) : PaymentState, com.torlatro.sdk.feature.cardreader.payment.PaymentStateBase.Cancelling {
            override fun getRequest() = approval
        }
        class TransactionAuthDeclined(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val approval: TransactionRequest?,
            val dismissed: Boolean = false
        ) : PaymentState
        class TransactionReading(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val responses: List<ByteArray>
        ) : PaymentState, AmountState
        class TransactionAborting(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            val cause: PaymentFailure?
        ) : PaymentState, AmountState
        class TransactionTerminated(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val responses: List<ByteArray>,
            val batchDone: Boolean = false
        ) : PaymentState
        class TransactionUpdated(
            override val card: CardReaderInfo,
            override val session: ReaderSession,
            override val result: ConfigEntry,
            override val transaction: PaymentTransaction,
            override val transactionConfig: PaymentContext?,
            val context: TlvMessage.TlvBuilder?
        ) : PaymentState, PaymentReaderState.CardStatusChanged
        // the V2 machine's own states (PaymentStateMachine2)
        class RequestReceived(val card: CardReaderInfo, val session: ReaderSession, val result: ConfigEntry, val request: card.reader.ReaderEvent) : ReaderState
        class AwaitingResponse(val card: CardReaderInfo, val session: ReaderSession, val result: ConfigEntry) : ReaderState
        class ResponseReceived(val card: CardReaderInfo, val session: ReaderSession, val result: ConfigEntry, val response: apdu.Packet) : ReaderState
        class AwaitingTransactionResult(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction) : PaymentState
        class TransactionResultReceived(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, val outcome: Any?, val details: Any?) : PaymentState
        class AwaitingSelection(val card: CardReaderInfo, val session: ReaderSession, val result: ConfigEntry, val options: Any?, val context: Any?) : ReaderState
        class SelectionMade(val card: CardReaderInfo, val session: ReaderSession, val result: ConfigEntry, val selection: Any?, val options: Any?, val context: Any?) : ReaderState
        class Sleeping(val data: ByteArray) : ReaderState, card.reader.ReaderState.Declined
        object FallingInSleep : ReaderState, card.reader.ReaderState.Approved
        class AwaitingAwake(val challenge: ByteArray) : ReaderState
        object DisconnectRequested : ReaderState
        /** A payment ended away from the reader: the machine leaves the link (PaymentStateMachine2), which is made again. */
        interface DetachedFromReader : ReaderState
        object Request : ReaderState
        class AwaitingFinish(val outcome: Any?) : ReaderState
        class Finishing(val outcome: Any?) : ReaderState
        class Finished(val value: Any?) : ReaderState
        class ShowingUpdatePrompt(val card: CardReaderInfo, val update: Any?) : ReaderState
        class UpdatePromptShown(val card: CardReaderInfo, val update: Any?) : ReaderState
        class UpdatePromptFailed(val status: Int) : ReaderState
        class ShowingPairingCode(val card: CardReaderInfo, val code: String) : ReaderState
        class PairingCodeShown(val card: CardReaderInfo, val code: String) : ReaderState
        class ShowingWelcome(val card: CardReaderInfo, val session: ReaderSession, val result: ConfigEntry) : ReaderState
        class WelcomeShown(val card: CardReaderInfo, val session: ReaderSession, val result: ConfigEntry) : ReaderState
        class ShowingIdle(val card: CardReaderInfo, val session: ReaderSession, val result: ConfigEntry) : ReaderState
        class IdleShown(val card: CardReaderInfo, val session: ReaderSession, val result: ConfigEntry) : ReaderState
        class ShowingBattery(val card: CardReaderInfo, val session: ReaderSession, val result: ConfigEntry) : ReaderState
        class BatteryShown(val card: CardReaderInfo, val session: ReaderSession, val result: ConfigEntry) : ReaderState
        class ShowingAmount(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, val amount: Long) : PaymentState
        class AmountShown(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, val amount: Long) : PaymentState
        class ShowingInsertCard(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, override val transactionConfig: PaymentContext?, val entryModes: List<CardEntryMode>) : PaymentState
        class InsertCardShown(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, override val transactionConfig: PaymentContext?, val entryModes: List<CardEntryMode>) : PaymentState
        class ShowingTapCard(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, override val transactionConfig: PaymentContext?, val entryModes: List<CardEntryMode>) : PaymentState
        class TapCardShown(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, override val transactionConfig: PaymentContext?, val entryModes: List<CardEntryMode>) : PaymentState
        class ShowingSwipeCard(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, override val transactionConfig: PaymentContext?, val entryModes: List<CardEntryMode>) : PaymentState
        class SwipeCardShown(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, override val transactionConfig: PaymentContext?, val entryModes: List<CardEntryMode>) : PaymentState
        class GratuityRequested(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, val gratuity: AmountTiming, val percent: Int, val allowCustom: Boolean) : PaymentState
        class FinalAmountConfirmed(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, val amount: Long, val installments: List<InstallmentOption>) : PaymentState
        class InstallmentsRequested(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction) : PaymentState
        class TransactionWaitingForCard(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, override val transactionConfig: PaymentContext?) : PaymentState
        class TransactionProcessing(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, override val transactionConfig: PaymentContext?) : PaymentState
        class TransactionAuthorizing(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, override val transactionConfig: PaymentContext?) : PaymentState
        class TransactionFinishing(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, override val transactionConfig: PaymentContext?, val options: TlvMessage.TlvBuilder?) : PaymentState
        class PinEntranceRequested(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, override val transactionConfig: PaymentContext?, val context: TlvMessage.TlvBuilder?) : PaymentState
        class ReadingCard(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, override val transactionConfig: PaymentContext?, val approval: TransactionRequest?, val command: Packet?, val context: TlvMessage.TlvBuilder? = null) : PaymentState
        class Connected(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, override val transactionConfig: PaymentContext?, val approval: TransactionRequest?) : PaymentState
        class SignaturePending(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, override val transactionConfig: PaymentContext?, val approval: TransactionRequest?, val signatureRequest: Label) : PaymentState
        class TransactionAuthFastContactlessProcessing(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, override val transactionConfig: PaymentContext?, val isValid: Boolean) : PaymentState
        class TransactionAuthFastContactlessAborted(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, override val transactionConfig: PaymentContext?, val failure: PaymentFailure?) : PaymentState, SdkPaymentState.Aborted {
            override fun getReason() = SdkPaymentState.Aborted.Reason { failure.toString() }
        }
        class TransactionAuthFastContactlessFailed(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, override val transactionConfig: PaymentContext?, val failure: PaymentFailure?, val detached: Boolean = false) : PaymentState
        class TransactionAuthorizerFcCompletedDetachedFromReader(override val card: CardReaderInfo, override val session: ReaderSession, override val result: ConfigEntry, override val transaction: PaymentTransaction, val paymentConfig: PaymentContext?, val transactionId: java.util.UUID, val command: Packet) : PaymentState {
            override val transactionConfig: PaymentContext? get() = paymentConfig
        }
        /** A configured reader whose update check runs (the update registry's SoftwareUpdateEvent). */
        class FetchUpdateDescriptors(@JvmField val card: CardReaderInfo, val session: ReaderSession, val result: ConfigEntry) :
            ReaderState, app.reader.update.ConversationEvent.SoftwareUpdateEvent {
            override fun getCard() = card
            override fun getState() = result
        }
        class UpdateRunCommandAction(val card: CardReaderInfo, val session: ReaderSession, val result: ConfigEntry, val run: TlvMessage.TlvBuilder) : ReaderState
        class DescriptorsReady(val card: CardReaderInfo, val descriptors: List<TlvMessage>) : ReaderState
        class DescriptorBatch(val card: CardReaderInfo, val configuration: TerminalConfig, val batch: List<TlvMessage>, val commands: List<ByteArray>, val context: String?) : ReaderState
        // reader-side status and command gates of the V2 machine
        object Starting : ReaderState
        object Confirming : ReaderState
        object Displaying : ReaderState
        object Cancelling : ReaderState
        object InstallingUpdate : ReaderState
        object UpdateInProgress : ReaderState
    }

    /** A state of a running payment: the reader it runs on and the transaction it is for. */
    sealed interface PaymentState : ReaderState, PaymentStep

    /**
     * What a payment state carries. The SDK's Java `PaymentState` extends it, so its getters are these
     * properties and a machine state can be one of the SDK's states (a Kotlin val implements a Java
     * getter only when a Kotlin supertype declares it).
     */
    interface PaymentStep : PaymentReaderState {
        val card: CardReaderInfo
        val session: ReaderSession
        val result: ConfigEntry
        override val transaction: PaymentTransaction
        val transactionConfig: PaymentContext? get() = null
    }
}
