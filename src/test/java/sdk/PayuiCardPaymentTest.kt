package sdk

import analytics.dispatch.EventTracker2
import android.os.Looper
import app.cardpayment.AccessibilityMode
import app.cardpayment.GratuityMode
import app.cardpayment.ReaderSnapshot
import app.cardpayment.TransactionConfigMapper
import app.cardpayment.TransactionRequest
import app.cardpayment2.PaymentFlow
import app.cardpayment2.SpeechOutput
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import app.observable.MutableValue
import app.observable.Observable
import app.payment3.CardReaderPayment
import app.payment3.CardReaderPayment.PaymentAction
import app.payment3.CardReaderPayment.PaymentEventState
import app.payment5.ContextStringResolver
import app.thread.Dispatcher
import card.reader.CardEntryMethod
import card.reader.CardReaderInfo
import card.reader.ContrastOption
import card.reader.ContrastTheme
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
import com.torlatro.sdk.feature.cardreader.payment.PaymentAction as ReaderPaymentAction
import com.torlatro.sdk.feature.cardreader.payment.PaymentReaderState
import com.torlatro.sdk.feature.cardreader.payment.ReaderCommandFactory
import com.torlatro.sdk.feature.cardreader.payment.ReaderStateHolder
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerImpl
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import environment.CardPaymentEnvironment
import java.util.Currency
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import payment.state.ReaderStateMachine
import tipping.PaymentConfig
import tipping.TippingService

/**
 * S3/S4: a card payment as the payment screen runs it (a signature included) (app.payment3's view model over the transactions manager), and the
 * phone reader's spoken prompts (cardpayment2.PaymentFlow) for a payment that starts in speech mode.
 */
@RunWith(RobolectricTestRunner::class)
class PayuiCardPaymentTest {

    /** The payments scope: tasks run in order when drained. */
    private val tasks = java.util.concurrent.ConcurrentLinkedDeque<() -> Unit>()
    private val scope = object : Dispatcher {
        override fun post(task: () -> Unit) { tasks.addLast(task) }
        override fun dispatch(task: () -> Unit) { tasks.addLast(task) }
        override fun schedule(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) { tasks.addLast(task) }
        override fun cancel(tag: String) {}
    }

    /** Runs the scope's tasks until [done] holds; the view model hears its sources on the SDK's default thread. */
    private fun drainUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        do {
            while (tasks.isNotEmpty()) tasks.pollFirst()?.invoke()
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < deadline)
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

    private class Reader : ReaderStateListener {
        val machineState: MutableValue<ReaderState> = MutableValue.create(object : ReaderState {})
        val events = CopyOnWriteArrayList<ReaderEvent>()
        override fun onEvent(event: ReaderEvent): Boolean = events.add(event)
        override fun getState(): Observable<ReaderState> = machineState
        fun enter(state: ReaderState) = machineState.update { state }
    }

    private val info = CardReaderInfo(ReaderModel.DatecsV2, "Reader", ReaderColor.values()[0], "SN1",
        Flags(false, true, false, false, false), ReaderSoftwareInfo(7, "2.1", "fw-9"))
    private fun session(entry: CardEntryMethod) = object : ReaderSession {
        override fun getReaderState(): Result2 = Result2.Absent
        override fun getEntryMethod() = entry
        override fun getSubtype() = com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult.None
    }
    private val configured = ConfigEntry(0L, "2.1", "fw-9", PinBypassSupport.Supported, SoftwareUpdateState.UpToDate, emptyMap())

    /** The manager the SDK's payment screen runs on, with payments built as the hub builds them. */
    private fun manager(startMode: AccessibilityMode = AccessibilityMode.Disabled) = TransactionsManagerImpl(emptyList(), object : TippingService {
        override fun handle(event: TippingService.Event) {}
        override val state: Observable<TippingService.State> = config
    }, scope, { id, reference ->
        Transaction.create(
            id, reference, config, object : ReaderStateHolder { override val state = readerList },
            GratuityFlow.invoke(EventTracker2 { }, MutableValue.create(user), scope),
            object : ReaderController { override val state = bluetooth },
            DefaultPaymentPlanner(texts), ReaderCommandFactory.factory.create(), texts, scope,
        )
    }, object : CardPaymentEnvironment { override val accessibilityMode = startMode }, { "device-1" })

    private fun observe(payment: CardReaderPayment): MutableList<PaymentEventState> {
        val seen = CopyOnWriteArrayList<PaymentEventState>()
        payment.state.addObserverWithContext({ seen.add(it) }, scope)
        return seen
    }

    /** Starts [amount] on the screen's view model and offers it one connected reader, which becomes ready. */
    private fun start(payment: CardReaderPayment, reader: Reader, seen: List<PaymentEventState>, amount: Long = 2500L) {
        payment.dispatch(PaymentAction.StartAction(amount, TransactionReference.Builder("order-1").build(), GratuityMode.None, 0L))
        drainUntil { seen.any { it is PaymentEventState.ConnectingToTransactionEvent } }
        readerList.update { ReaderStateHolder.ReaderState.Commands(listOf(ReaderSnapshot("reader-1", info, Result2.Absent, true, reader))) }
        drainUntil { seen.any { it is PaymentEventState.ConnectingEvent || it is PaymentEventState.WaitingForReaderEvent } }
        reader.enter(ReaderStateMachine.ReaderState.Ready(info, session(CardEntryMethod.NotPresented), configured))
        drainUntil { reader.events.any { it is ReaderPaymentAction.TransactionCreated } }
    }

    private open class Step(override val transaction: app.cardpayment.PaymentTransaction) : PaymentReaderState

    @Test
    fun theScreenStartsAPaymentOnTheReaderAndEndsWithItsResult() {
        val manager = manager()
        val payment = CardReaderPayment.create(manager)
        val seen = observe(payment)
        val reader = Reader()
        start(payment, reader, seen)
        // The view model scheduled one payment of the amount and picked the connected reader for it by itself.
        val priced = (reader.events.single { it is ReaderPaymentAction.TransactionCreated } as ReaderPaymentAction.TransactionCreated).transaction
        assertEquals(2500L, priced.amount)
        assertEquals("order-1", priced.reference.value)

        reader.enter(object : Step(priced), PaymentReaderState.Started {})
        reader.enter(object : Step(priced), PaymentReaderState.CardStatusChanged { override val session = session(CardEntryMethod.NotPresented) })
        drainUntil { seen.last() is PaymentEventState.PresentCardEvent }
        assertEquals(2500L, (seen.last() as PaymentEventState.PresentCardEvent).paymentTransaction.amount)
        reader.enter(object : Step(priced), PaymentReaderState.CardStatusChanged { override val session = session(CardEntryMethod.CardInserted) })
        drainUntil { seen.last() is PaymentEventState.PlainStateEvent }
        assertEquals(app.cardpayment.EntryMode.Chip, (seen.last() as PaymentEventState.PlainStateEvent).entryMode)
        reader.enter(object : Step(priced), PaymentReaderState.Authorizing {})
        drainUntil { seen.last() is PaymentEventState.AppListEvent }
        val record = TransactionRequest("APPROVED", "owner", 2500L, false, source = "G5363OXS4K", reference = priced.reference)
        reader.enter(object : Step(priced), PaymentReaderState.ResultReady { override val approval = record })
        reader.enter(object : Step(priced), PaymentReaderState.Completed {
            override val session = session(CardEntryMethod.NotPresented)
            override val approval = record
        })
        drainUntil { seen.last() is PaymentEventState.CompletedEvent }
        val completed = seen.last() as PaymentEventState.CompletedEvent
        assertEquals("order-1", completed.resultPayload.reference?.value)
        assertTrue(seen.any { it is PaymentEventState.ApprovedEvent })
    }

    @Test
    fun aSignatureTheReaderAsksForIsDrawnOnTheScreenAndGoesBackToTheReader() {
        val payment = CardReaderPayment.create(manager())
        val seen = observe(payment)
        val reader = Reader()
        start(payment, reader, seen)
        val priced = (reader.events.single { it is ReaderPaymentAction.TransactionCreated } as ReaderPaymentAction.TransactionCreated).transaction
        val inserted = session(CardEntryMethod.CardInserted)
        reader.enter(object : Step(priced), PaymentReaderState.Started {})
        reader.enter(object : Step(priced), PaymentReaderState.CardStatusChanged { override val session = inserted })
        reader.enter(object : Step(priced), PaymentReaderState.Authorizing {})
        // the reader machine collects a signature for the backend's approval (card type, last digits, holder)
        val approval = TransactionRequest("ISSUE_READER_COMMAND", "APPROVED", 2500L, true, currencyCode = "A Holder", cardId = "4242", refundRef = "VISA")
        reader.enter(ReaderStateMachine.ReaderState.SignatureCollecting(info, inserted, configured, priced, null, approval, app.cardpayment.Label("Cab 7")))
        drainUntil { seen.last() is PaymentEventState.RequireSignatureEvent }
        val asked = seen.last() as PaymentEventState.RequireSignatureEvent
        assertEquals(listOf("VISA", "4242", "Cab 7"), listOf(asked.card?.brand, asked.card?.lastDigits, asked.cardholder.label))
        val strokes = app.cardpayment.CardRecordGroups(listOf(listOf(Triple(1, 2, 3L))))
        payment.dispatch(PaymentAction.UploadSignatureAction(strokes))
        drainUntil { reader.events.any { it is ReaderPaymentAction.ReaderFailed } }
        assertEquals(strokes, (reader.events.last() as ReaderPaymentAction.ReaderFailed).config)
    }

    @Test
    fun cancellingOnTheScreenCancelsOnTheReaderAndFailsAsCancelledByTheUser() {
        val payment = CardReaderPayment.create(manager())
        val seen = observe(payment)
        val reader = Reader()
        start(payment, reader, seen)
        val priced = (reader.events.single { it is ReaderPaymentAction.TransactionCreated } as ReaderPaymentAction.TransactionCreated).transaction
        reader.enter(object : Step(priced), PaymentReaderState.Started {})
        reader.enter(object : Step(priced), PaymentReaderState.CardStatusChanged { override val session = session(CardEntryMethod.NotPresented) })
        drainUntil { seen.last() is PaymentEventState.PresentCardEvent }
        payment.dispatch(PaymentAction.CancelAction)
        drainUntil { reader.events.any { it is ReaderPaymentAction.ErrorOccurred } }
        assertTrue(seen.last() is PaymentEventState.CancelEvent)
        reader.enter(ReaderStateMachine.ReaderState.Disconnected)
        drainUntil { seen.last() is PaymentEventState.FailedEvent }
        assertTrue((seen.last() as PaymentEventState.FailedEvent).failedTransaction is PaymentError.CanceledByUserError)
    }

    @Test
    fun anAmountBelowTheAccountMinimumFailsWithoutAReaderAndASecondStartIsIgnored() {
        val payment = CardReaderPayment.create(manager())
        val seen = observe(payment)
        payment.dispatch(PaymentAction.StartAction(50L, TransactionReference.Builder("order-2").build(), GratuityMode.None, 0L))
        payment.dispatch(PaymentAction.StartAction(70L, TransactionReference.Builder("order-3").build(), GratuityMode.None, 0L))
        drainUntil { seen.lastOrNull() is PaymentEventState.FailedEvent }
        assertTrue((seen.last() as PaymentEventState.FailedEvent).failedTransaction is PaymentError.BelowMinimumError)
        assertEquals(1, seen.count { it is PaymentEventState.SchedulingEvent })
    }

    @Test
    fun aTipTheReaderAsksForIsOfferedOnTheScreenAndTheChosenTipGoesToTheReader() {
        // The account takes custom tips.
        val tips = PaymentConfig.TippingSettings(gratuity.AmountTiming.CustomTipSelection, listOf(gratuity.AmountTiming.CustomTipSelection),
            true, true, false, false, "1.0", 1, false)
        config.update { TippingService.State.HasConfigurationState(user, PaymentConfig(Currency.getInstance("SEK"), records, false, null, tips), false) }
        val payment = CardReaderPayment.create(manager())
        val seen = observe(payment)
        val reader = Reader()
        start(payment, reader, seen)
        val priced = (reader.events.single { it is ReaderPaymentAction.TransactionCreated } as ReaderPaymentAction.TransactionCreated).transaction
        // The reader machine's own states: it takes the payment, then asks for a tip before the amount is final.
        val idle = session(CardEntryMethod.NotPresented)
        reader.enter(ReaderStateMachine.ReaderState.TransactionStarted(info, idle, configured, priced))
        reader.enter(ReaderStateMachine.ReaderState.WaitingForGratuity(info, idle, configured, priced,
            gratuity.AmountTiming.CustomTipSelection, 20, true, apdu.Packet.factory.create(ByteArray(7), 0, 7)))
        drainUntil { seen.last() is PaymentEventState.WaitingForGratuityEvent }
        assertEquals(2500L, (seen.last() as PaymentEventState.WaitingForGratuityEvent).paymentTransaction.amount)
        payment.dispatch(PaymentAction.SelectGratuityAction(300L, gratuity.AmountTiming.CustomTipSelection, false))
        drainUntil { reader.events.any { it is com.torlatro.sdk.feature.cardreader.payment.GratuityEffect.SetGratuityValue } }
        val tipped = (reader.events.last() as com.torlatro.sdk.feature.cardreader.payment.GratuityEffect.SetGratuityValue).transaction
        assertEquals("${tipped.amount}", 2800L, tipped.amount)
        // The amount settled, the reader takes the payment up and asks for the card.
        reader.enter(ReaderStateMachine.ReaderState.HasFinalAmount(info, idle, configured, tipped))
        reader.enter(object : Step(tipped), PaymentReaderState.CardStatusChanged { override val session = idle })
        drainUntil { seen.last() is PaymentEventState.PresentCardEvent }
        assertTrue(seen.last().toString(), seen.last() is PaymentEventState.PresentCardEvent)
        // S4: high contrast is asked for; the reader machine's themes reach the contrast screen and the chosen one the reader.
        val contrast = card.reader.AccessibilityMode.HighContrast
        payment.dispatch(PaymentAction.ShowAvailableModesAction)
        payment.dispatch(PaymentAction.SelectAccessibilityModeAction(contrast))
        drainUntil { reader.events.any { it is ReaderPaymentAction.ReaderConnected } }
        val themes = ContrastTheme.values().toList()
        reader.enter(ReaderStateMachine.ReaderState.SelectingAccessibilityMode(info, idle, configured, tipped, null, contrast, themes))
        drainUntil { seen.last() is PaymentEventState.CardPromptEvent }
        assertEquals(themes, (seen.last() as PaymentEventState.CardPromptEvent).contrastOptions)
        payment.dispatch(PaymentAction.ConfigureAccessibilityModeAction(contrast, themes[1]))
        drainUntil { reader.events.any { it is ReaderPaymentAction.AccessibilityConfigured } }
        assertEquals(themes[1], (reader.events.last() as ReaderPaymentAction.AccessibilityConfigured).result)
        reader.enter(ReaderStateMachine.ReaderState.TransactionStarted(info, idle, configured, tipped))
        reader.enter(ReaderStateMachine.ReaderState.HasFinalAmount(info, idle, configured, tipped))
        reader.enter(object : Step(tipped), PaymentReaderState.CardStatusChanged { override val session = idle })
        drainUntil { seen.last() is PaymentEventState.PresentCardEvent }
        assertTrue(seen.last().toString(), seen.last() is PaymentEventState.PresentCardEvent)
    }

    /** What the phone reader was told to say and show. */
    private class Speech : SpeechOutput {
        val spoken = CopyOnWriteArrayList<String>()
        val modes = CopyOnWriteArrayList<Pair<card.reader.AccessibilityMode?, ContrastOption?>>()
        override fun speak(id: Long, text: CharSequence) { spoken.add(text.toString()) }
        override fun updateMode(mode: card.reader.AccessibilityMode?, contrast: ContrastOption?) { modes.add(mode to contrast) }
        override fun formatNumber(number: Long): String = number.toString()
    }

    @Test
    fun aPaymentInSpeechModeAnnouncesTheAmountWhenTheCardIsAwaitedAndLeavingItClearsTheMode() {
        val theme = ContrastTheme.values()[0]
        val manager = manager(AccessibilityMode.Speech(theme))
        val speech = Speech()
        val flow = PaymentFlow.create(RuntimeEnvironment.getApplication(), speech, scope)
        flow.onEvent(manager)
        val payment = CardReaderPayment.create(manager)
        val seen = observe(payment)
        val reader = Reader()
        start(payment, reader, seen)
        val priced = (reader.events.single { it is ReaderPaymentAction.TransactionCreated } as ReaderPaymentAction.TransactionCreated).transaction
        reader.enter(object : Step(priced), PaymentReaderState.Started {})
        reader.enter(object : Step(priced), PaymentReaderState.CardStatusChanged { override val session = session(CardEntryMethod.NotPresented) })
        drainUntil { speech.spoken.isNotEmpty() }
        // The reader switched to speech with the payment's theme, and the waiting-for-card prompt carries the amount.
        assertEquals(card.reader.AccessibilityMode.Speech to theme, speech.modes.first())
        val prompt = speech.spoken.last()
        assertTrue(prompt, prompt.startsWith("<speak>") && prompt.contains("cardinal\">25<") && prompt.endsWith("</speak>"))
        // A new payment now starts in the mode the reader is in.
        assertEquals(AccessibilityMode.Speech(theme), flow.accessibilityMode)

        payment.dispatch(PaymentAction.CancelAction)
        reader.enter(ReaderStateMachine.ReaderState.Disconnected)
        drainUntil { speech.modes.last() == (null to null) }
        assertEquals(null to null, speech.modes.last())
    }
}
