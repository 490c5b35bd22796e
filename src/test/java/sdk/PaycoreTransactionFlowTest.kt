package sdk

import analytics.dispatch.EventRecord
import analytics.dispatch.EventTracker2
import app.cardpayment.AccessibilityMode
import app.cardpayment.EntryMode
import app.cardpayment.ReaderSnapshot
import app.cardpayment.TransactionConfigMapper
import app.cardpayment.TransactionRequest
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import app.observable.MutableValue
import app.observable.Observable
import app.payment5.ContextStringResolver
import app.thread.Dispatcher
import card.reader.CardEntryMethod
import card.reader.CardReaderInfo
import card.reader.Flags
import card.reader.ReaderController
import card.reader.ReaderEvent
import card.reader.ReaderSession
import card.reader.ReaderSoftwareInfo
import card.reader.ReaderState
import card.reader.ReaderStateListener
import card.reader.Result2
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.TransactionConfigEntry
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.DefaultPaymentPlanner
import com.torlatro.sdk.feature.cardreader.payment.GratuityFlow
import com.torlatro.sdk.feature.cardreader.payment.PaymentError
import com.torlatro.sdk.feature.cardreader.payment.PaymentReaderState
import com.torlatro.sdk.feature.cardreader.payment.PaymentTransaction
import com.torlatro.sdk.feature.cardreader.payment.ReaderCommandFactory
import com.torlatro.sdk.feature.cardreader.payment.ReaderStateHolder
import com.torlatro.sdk.feature.cardreader.payment.ReaderStatus
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TransactionResultPayloadImpl
import com.torlatro.sdk.feature.cardreader.payment.ReaderTransactionOnlinePinEntranceAnalyticsReporter
import app.cardpayment.StandardPaymentTransaction
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult
import java.util.Currency
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import app.cardpayment.GratuityMode
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerImpl
import environment.CardPaymentEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import payment.state.ReaderStateMachine
import android.os.Looper
import tipping.PaymentConfig
import tipping.TippingService

/** S3: a card payment's transaction, driven by the payment config, the reader list and the reader's states. */
@RunWith(RobolectricTestRunner::class)
class PaycoreTransactionFlowTest {

    /** The manager's scope: tasks run in order, after the update that posted them. */
    private val tasks = java.util.concurrent.ConcurrentLinkedDeque<() -> Unit>()
    private val scope = object : Dispatcher {
        override fun post(task: () -> Unit) { tasks.addLast(task) }
        override fun dispatch(task: () -> Unit) { tasks.addLast(task) }
        override fun schedule(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) { tasks.addLast(task) }
        override fun cancel(tag: String) {}
    }

    private fun drain() {
        do {
            while (tasks.isNotEmpty()) tasks.pollFirst()?.invoke()
            shadowOf(Looper.getMainLooper()).idle()
        } while (tasks.isNotEmpty())
    }

    private val texts = ContextStringResolver(RuntimeEnvironment.getApplication())
    private val records = TransactionConfigMapper.mapConfig(
        TransactionConfig(mapOf(CurrencyId.SEK to mapOf("EMV" to TransactionConfigEntry(100L, 50000L, null))), 0L, emptySet())
    )
    private val user = UserConfig(qrc.merchant(), TransactionConfig(emptyMap(), 0L, emptySet()))
    private val config = MutableValue.create<TippingService.State>(
        TippingService.State.HasConfigurationState(user, PaymentConfig(Currency.getInstance("SEK"), records, false, null, null), false)
    )
    private val readerList = MutableValue.create<ReaderStateHolder.ReaderState>(ReaderStateHolder.ReaderState.Idle)
    private val bluetooth = MutableValue.create<ReaderController.ConnectionState>(ReaderController.ConnectionState.OfflineState)
    private val analytics = mutableListOf<EventRecord>()

    /** The reader the payment runs on: what it is told, and the states it shows. */
    private class Reader : ReaderStateListener {
        val machineState: MutableValue<ReaderState> = MutableValue.create(object : ReaderState {})
        val events = mutableListOf<ReaderEvent>()
        override fun onEvent(event: ReaderEvent): Boolean = events.add(event)
        override fun getState(): Observable<ReaderState> = machineState
        fun enter(state: ReaderState) = machineState.update { state }
    }

    private val info = CardReaderInfo(ReaderModel.DatecsV2, "Reader", ReaderColor.values()[0], "SN1",
        Flags(false, true, false, false, false), ReaderSoftwareInfo(7, "2.1", "fw-9"))
    private fun session(entry: CardEntryMethod) = object : ReaderSession {
        override fun getReaderState(): Result2 = Result2.Absent
        override fun getEntryMethod() = entry
        override fun getSubtype(): DescriptorUpdateResult = DescriptorUpdateResult.None
    }
    private val configured = ConfigEntry(0L, "2.1", "fw-9", PinBypassSupport.Supported, SoftwareUpdateState.UpToDate, emptyMap())

    private fun transaction(id: UUID = UUID.randomUUID(), reference: TransactionReference = TransactionReference.Builder("ref-1").build()): Transaction = Transaction.create(
        id,
        reference,
        config,
        object : ReaderStateHolder { override val state = readerList },
        GratuityFlow.invoke(EventTracker2 { analytics.add(it as EventRecord) }, MutableValue.create(user), scope),
        object : ReaderController { override val state = bluetooth },
        DefaultPaymentPlanner(texts),
        ReaderCommandFactory.factory.create(),
        texts,
        scope,
    )

    private fun request(amount: Long) = PaymentTransaction.create(
        UUID.randomUUID(), amount, TransactionReference.Builder("ref-1").build(), ReaderStatus.Searching,
        false, false, true, AccessibilityMode.Disabled,
    )

    /** Starts a payment of [amount] and takes it to the moment its reader is ready for it. */
    private fun startOn(reader: Reader, amount: Long = 2500L): Transaction {
        val payment = transaction()
        payment.submit(Transaction.Action.Start(request(amount)))
        drain()
        readerList.update { ReaderStateHolder.ReaderState.Commands(listOf(ReaderSnapshot("reader-1", info, Result2.Absent, true, reader))) }
        drain()
        payment.submit(Transaction.Action.SelectReader("reader-1"))
        drain()
        reader.enter(ReaderStateMachine.ReaderState.Ready(info, session(CardEntryMethod.NotPresented), configured))
        drain()
        return payment
    }

    private open class Step(override val transaction: app.cardpayment.PaymentTransaction) : PaymentReaderState

    @Test
    fun aCardPaymentRunsFromTheReaderChoiceToItsResult() {
        val reader = Reader()
        val payment = startOn(reader)
        // The reader is ready: it is told to take the payment, priced in the account's currency.
        val start = reader.events.single() as com.torlatro.sdk.feature.cardreader.payment.PaymentAction.TransactionCreated
        assertEquals(2500L, start.transaction.amount)
        assertEquals("SEK", start.transaction.currency.currencyCode)
        assertTrue(payment.state.toString(), current(payment) is Transaction.State.PreparingState)

        val priced = start.transaction
        reader.enter(object : Step(priced), PaymentReaderState.Started {})
        drain()
        assertTrue(current(payment) is Transaction.State.InitializingState)
        reader.enter(object : Step(priced), PaymentReaderState.CardStatusChanged {
            override val session = session(CardEntryMethod.CardInserted)
        })
        drain()
        assertEquals(EntryMode.Chip, (current(payment) as Transaction.State.CardPresentedState).entryMode)
        reader.enter(object : Step(priced), PaymentReaderState.Authorizing {})
        drain()
        assertTrue(current(payment) is Transaction.State.AuthorizingState)
        val record = TransactionRequest("APPROVED", "owner", 2500L, false, source = "G5363OXS4K", reference = priced.reference)
        // the reader machine's states: approved with the backend's answer, then the payment ends on the reader
        reader.enter(ReaderStateMachine.ReaderState.TransactionApproved(info, session(CardEntryMethod.CardInserted), configured, priced, null, record, null))
        drain()
        val approved = current(payment) as Transaction.State.ApprovedState
        assertEquals(2500L, (approved.result as TransactionResultPayloadImpl).amount)
        assertEquals("G5363OXS4K", (approved.result as TransactionResultPayloadImpl).transactionId)
        assertEquals("ref-1", approved.result.reference?.value)
        reader.enter(ReaderStateMachine.ReaderState.TransactionCompleted(info, session(CardEntryMethod.NotPresented), configured, priced, null, null))
        drain()
        assertTrue(current(payment) is Transaction.State.CompletedState)
        // The card analytics saw the card presented and the payment authorized.
        assertTrue(analytics.map { it.value }.containsAll(listOf("PresentedCard", "ViewedAuthorzing")))
    }

    @Test
    fun theTouchReaderTakesUpThePaymentItIsSent() {
        val context = RuntimeEnvironment.getApplication()
        val accessibility = app.cardpayment.statemachine.AccessibilityController(
            v1.AccessibilityService.get(context), context, app.cardpayment.statemachine.RectReader.createRectReader(context), app.sdk.info.BluetoothConfig.clock())
        // The phone's own TouchV1 reader machine, already configured and idle.
        val machine = app.cardpayment.statemachine.CardPaymentStateMachine("TouchV1", { emptyList() }, { emptyList() }, scope,
            app.cardpayment.statemachine.ReaderTouchV1TransportImpl(Dispatcher.create("paycore-touch"), accessibility),
            ReaderStateMachine.ReaderState.Ready(info, session(CardEntryMethod.NotPresented), configured))
        val payment = transaction()
        payment.submit(Transaction.Action.Start(request(2500L)))
        drain()
        readerList.update { ReaderStateHolder.ReaderState.Commands(listOf(ReaderSnapshot("reader-1", info, Result2.Absent, true, machine))) }
        drain()
        payment.submit(Transaction.Action.SelectReader("reader-1"))
        drain()
        // The payment's start reaches the machine, which takes the transaction up; the payment follows it.
        var readerState: card.reader.ReaderState? = null
        machine.getState().addObserverWithContext(app.observable.Observer { readerState = it }, scope)
        drain()
        assertTrue(readerState.toString(), readerState is ReaderStateMachine.ReaderState.TransactionStarted)
        // Once the tip and installment handlers settle the amount, the payment follows the reader's start.
        val priced = (readerState as ReaderStateMachine.ReaderState.TransactionStarted).transaction
        machine.onEvent(com.torlatro.sdk.feature.cardreader.payment.GratuityEffect.SetGratuityValue(priced))
        machine.onEvent(com.torlatro.sdk.feature.cardreader.payment.PaymentEvent.TransactionCreated(priced))
        drain()
        assertTrue(readerState.toString(), readerState is ReaderStateMachine.ReaderState.HasFinalAmount)
        assertTrue(current(payment).toString(), current(payment) is Transaction.State.InitializingState)
    }

    @Test
    fun cancellingWhileTheCardIsAwaitedTellsTheReader() {
        val reader = Reader()
        val payment = startOn(reader)
        val priced = (reader.events.single() as com.torlatro.sdk.feature.cardreader.payment.PaymentAction.TransactionCreated).transaction
        reader.enter(object : Step(priced), PaymentReaderState.Started {})
        drain()
        reader.enter(object : Step(priced), PaymentReaderState.CardStatusChanged {
            override val session = session(CardEntryMethod.NotPresented)
        })
        drain()
        assertTrue(current(payment) is Transaction.State.PresentCardState)
        payment.submit(Transaction.Action.Cancel)
        drain()
        val cancel = reader.events.last() as com.torlatro.sdk.feature.cardreader.payment.PaymentAction.ErrorOccurred
        assertTrue(cancel.error is PaymentError.CanceledByUserError)
        // The reader drops the link while cancelling: the payment fails as cancelled by the user.
        reader.enter(ReaderStateMachine.ReaderState.Disconnected)
        drain()
        assertTrue((current(payment) as Transaction.State.FailedState).error is PaymentError.CanceledByUserError)
    }

    @Test
    fun cancellingWhileTheAccessibilityModeIsPreparedTellsTheReader() {
        val reader = Reader()
        val payment = startOn(reader)
        val priced = (reader.events.single() as com.torlatro.sdk.feature.cardreader.payment.PaymentAction.TransactionCreated).transaction
        reader.enter(object : Step(priced), PaymentReaderState.Started {})
        drain()
        reader.enter(object : Step(priced), PaymentReaderState.CardStatusChanged {
            override val session = session(CardEntryMethod.NotPresented)
        })
        drain()
        // The cardholder picks high contrast; the payment is cancelled while the reader prepares it.
        payment.submit(Transaction.Action.SelectAccessibilityMode(card.reader.AccessibilityMode.HighContrast))
        drain()
        assertTrue(current(payment) is Transaction.State.PreparingAccessibilityConfigurationState)
        payment.submit(Transaction.Action.Cancel)
        drain()
        assertTrue(current(payment).toString(), current(payment) is Transaction.State.CancelingState)
        val cancel = reader.events.last() as com.torlatro.sdk.feature.cardreader.payment.PaymentAction.ErrorOccurred
        assertTrue(cancel.error is PaymentError.CanceledByUserError)
    }

    @Test
    fun aPaymentOutsideTheAccountLimitsOrWithBluetoothOffDoesNotReachAReader() {
        val below = transaction()
        below.submit(Transaction.Action.Start(request(50L)))
        drain()
        assertTrue((current(below) as Transaction.State.FailedState).error is PaymentError.BelowMinimumError)

        val zero = transaction()
        zero.submit(Transaction.Action.Start(request(0L)))
        assertTrue((current(zero) as Transaction.State.FailedState).error is PaymentError.InvalidArgumentsError)

        val waiting = transaction()
        waiting.submit(Transaction.Action.Start(request(2500L)))
        drain()
        assertTrue(current(waiting) is Transaction.State.SelectReaderState || current(waiting) is Transaction.State.LoadingReadersState)
        // The Bluetooth state comes on the SDK's default thread.
        bluetooth.update { ReaderController.ConnectionState.OnlineState }
        val deadline = System.currentTimeMillis() + 30_000
        while (current(waiting) !is Transaction.State.BluetoothDisabledState && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(current(waiting) is Transaction.State.BluetoothDisabledState)
    }

    @Test
    fun anOnlinePinRequestIsReportedOncePerAuthorization() {
        val reader = Reader()
        val reporter = ReaderTransactionOnlinePinEntranceAnalyticsReporter(EventTracker2 { analytics.add(it as EventRecord) }, scope)
        reporter.onReaderConnected("reader-1", ReaderModel.DatecsV2, reader)
        val priced = StandardPaymentTransaction(UUID.randomUUID(), 2500L, Currency.getInstance("SEK"),
            TransactionReference.Builder("ref-1").build(), PaymentConfig(Currency.getInstance("SEK"), records, false, null, null), ReaderStatus.Connected)
        val authorized = object : com.torlatro.sdk.feature.cardreader.payment.PaymentState.Processing.Authorized {
            override val transaction = priced
            override val card = info
            override val session = session(CardEntryMethod.CtlsCardRead)
            override val result = configured
            override fun getAmountTiming() = gratuity.AmountTiming.CustomTipSelection
            override fun getAttempts() = 1
            override fun isCancelable() = true
        }
        reader.enter(authorized)
        drain()
        reader.enter(object : com.torlatro.sdk.feature.cardreader.payment.PaymentState.Processing.Authorized by authorized {})
        drain()
        reader.enter(ReaderStateMachine.ReaderState.Disconnected)
        drain()
        reader.enter(authorized)
        drain()
        val requests = analytics.filter { it.value == "RequestedOnlinePin" }
        // Two authorizations, the second after the reader left it: two requests, each with the payment and its entry mode.
        assertEquals(2, requests.size)
        assertEquals(priced.id.toString(), requests[0].payload.optString("paymentSessionId"))
        assertEquals(EntryMode.Contactless.toString(), requests[0].payload.optString("entryMode"))
    }

    @Test
    fun theManagerRetiresFinishedPaymentsAndKeepsOnlyTheLastOne() {
        val manager = TransactionsManagerImpl(emptyList(), object : TippingService {
            override fun handle(event: TippingService.Event) {}
            override val state: Observable<TippingService.State> = config
        }, scope, { id, reference -> transaction(id, reference) },
            object : CardPaymentEnvironment { override val accessibilityMode = AccessibilityMode.Disabled }, { "device-7" })
        // Finishing a payment before any was scheduled is a programming error.
        assertThrows(TransactionsManagerImpl.InvalidActionException::class.java) {
            manager.dispatch(TransactionsManagerApi.Action2.TransactionFinished(UUID.randomUUID()))
        }
        // Two payments below the account minimum: each fails at once and leaves the active list; only the last is kept.
        repeat(2) {
            manager.dispatch(TransactionsManagerApi.Action2.ScheduleTransaction(50L, TransactionReference.Builder("ref-$it").build(), GratuityMode.None, 0L))
        }
        drain()
        var state: TransactionsManagerApi.State? = null
        manager.state.addObserverWithContext({ state = it }, scope)
        drain()
        val payments = state as TransactionsManagerApi.State.HasTransactionState
        assertTrue(payments.activeTransactions.isEmpty())
        val last = payments.finishedTransactions.single()
        // The device id rides on the payment's reference.
        assertEquals("ref-1", last.reference.value)
        assertEquals("device-7", last.reference.getMetadataValue("magnesPaypalClientMetaDataId"))
        assertTrue((current(last) as Transaction.State.FailedState).error is PaymentError.BelowMinimumError)
    }

    @Test
    fun theSdkBuildsItsPaymentHandlersAndSchedulesAPayment() {
        val signedOut = MutableValue.create<UserConfig?>(null)
        val online = object : app.http.NetworkClientFactory {
            override fun currentState() = app.http.Result2.Idle
            override fun stateFlow() = kotlinx.coroutines.flow.MutableStateFlow<app.http.Result2>(app.http.Result2.Idle)
            override fun createBuilder() = throw UnsupportedOperationException()
            override fun getClientConfig() = throw UnsupportedOperationException()
            override fun createNetworkClient(
                apiConfig: app.http2.ApiConfig, paymentAction: app.http2.PaymentAction, headers: List<Pair<String, String>>,
                host: String?, connectTimeout: Long, readTimeout: Long, writeTimeout: Long, callTimeout: Long?,
            ) = throw UnsupportedOperationException()
        }
        val manager = TransactionsManagerApi.create(
            RuntimeEnvironment.getApplication(), online,
            object : app.sdk.info.AppInfo {
                override val appId = "driver"
                override fun appKey() = "key"
                override fun userAgent() = "agent"
                override fun appVersion() = "1.0"
                override fun locale() = "en"
                override fun sdkVersion() = "2.4.1"
                override fun versionCode() = 1
            },
            object : com.torlatro.sdk.core.os.LocationInfo { override val location = null },
            object : auth.AuthClientFactory {},
            object : auth.UserConfigStore {
                override fun getCachedUserConfig(): Observable<UserConfig?> = signedOut
                override fun fetchUserConfig(): Result<UserConfig> = Result.failure(IllegalStateException("signed out"))
                override fun getUserConfigAsync(callback: (Result<UserConfig>) -> Unit) = callback(fetchUserConfig())
            },
            EventTracker2 { analytics.add(it as EventRecord) }, texts,
            object : ReaderStateHolder { override val state = readerList },
            null, // the phone is the reader: no Bluetooth reader controller
            object : CardPaymentEnvironment { override val accessibilityMode = AccessibilityMode.Disabled },
        )
        // Every handler takes a connected reader and lets it go; while signed out they are told no config.
        val reader = Reader()
        manager.handlers.forEach { it.onReaderConnected("reader-1", ReaderModel.DatecsV2, reader) }
        Thread.sleep(200)
        manager.handlers.forEach { it.onReaderDisconnected("reader-1") }
        assertTrue(manager.handlers.any { it is com.torlatro.sdk.feature.cardreader.payment.CardReaderSessions })

        // Watched before the action: the value current at watching is queued before any later one.
        var state: TransactionsManagerApi.State? = null
        manager.state.addObserverWithContext({ state = it }, scope)
        manager.dispatch(TransactionsManagerApi.Action2.ScheduleTransaction(2500L, TransactionReference.Builder("ref-9").build(), GratuityMode.None, 1L))
        // the hub schedules on its own payments thread: wait (bounded) for the scheduled payment
        val deadline = System.currentTimeMillis() + 30_000
        // (signed out, the payment may already have failed and moved to the finished list)
        fun scheduled() = (state as? TransactionsManagerApi.State.HasTransactionState)?.let { it.activeTransactions + it.finishedTransactions }.orEmpty()
        do drain() while (scheduled().isEmpty() && System.currentTimeMillis() < deadline)
        val payment = scheduled().single()
        assertEquals("ref-9", payment.reference.value)
        assertTrue(payment.reference.getMetadataValue("magnesPaypalClientMetaDataId") != null)
    }

    @Test
    fun fastContactlessNeedsTheBetaAndNoKillSwitch() {
        val policy = com.torlatro.sdk.feature.cardreader.payment.TransactionPolicy.factory.create()
        val beta = UserConfig(qrc.merchant().copy(betaFeatures = setOf("payments-sdk-fast-contactless-android-6")), user.transactionConfig)
        assertTrue(policy.isAllowed(app.cardpayment.CardEntryMode.Contactless, beta))
        assertFalse(policy.isAllowed(app.cardpayment.CardEntryMode.Chip, beta))
        assertFalse(policy.isAllowed(app.cardpayment.CardEntryMode.Contactless, user))
        app.features.FeatureFlags.isKillSwitchOn = true
        try {
            assertFalse(policy.isAllowed(app.cardpayment.CardEntryMode.Contactless, beta))
        } finally {
            app.features.FeatureFlags.isKillSwitchOn = false
        }
    }

    private fun current(payment: Transaction): Transaction.State {
        var state: Transaction.State? = null
        payment.state.addObserverWithContext({ state = it }, scope)
        drain()
        return state!!
    }
}
