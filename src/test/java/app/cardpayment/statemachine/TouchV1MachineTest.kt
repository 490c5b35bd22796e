package app.cardpayment.statemachine

import app.cardpayment.ReaderRegistry
import app.cardpayment.StandardPaymentTransaction
import app.cardreader.configurator.ConfigurationEvent
import app.cardreader.configurator.TerminalConfig
import app.cardreader.session.ActiveState
import app.cardreader.session.FinishedAction
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import app.http.Result2
import app.cardreader.session.IdleState
import app.observable.Observer
import app.sdk.info.BluetoothConfig
import app.thread.Dispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import payment.state.ReaderStateMachine.ReaderState
import standin.v1.CardReaderTouchV1StandIn
import v1.AccessibilityService
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TouchV1MachineTest {

    private val app = RuntimeEnvironment.getApplication()
    private val service = AccessibilityService.get(app)
    private val states = CopyOnWriteArrayList<card.reader.ReaderState>()

    /** The TouchV1 machine as CardReaderImpl builds it, over the terminal's pinpad link. */
    private fun machine(): CardPaymentStateMachine {
        val accessibility = AccessibilityController(service, app, RectReader.createRectReader(app), BluetoothConfig.clock())
        val transport = ReaderTouchV1TransportImpl(Dispatcher.create("touch-transport"), accessibility)
        return CardPaymentStateMachine("TouchV1", { emptyList() }, { emptyList() }, Dispatcher.create("touch-machine"), transport).also {
            it.getState().addObserverWithContext(Observer { s -> states += s }, Dispatcher.create("touch-test"))
        }
    }

    /** Waits for a state that passes [check], the main looper's clock (the payments thread's timers) moving [clockSeconds] a turn
     *  (only while no request waits for the reader: its answer's timeout runs on that clock too). */
    private fun await(clockSeconds: Long = 0, check: (card.reader.ReaderState) -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (states.lastOrNull()?.let(check) != true) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("state stays ${states.lastOrNull()}: ${states.map { it.javaClass.simpleName }}")
            Thread.sleep(20)
            if (clockSeconds > 0) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(clockSeconds))
        }
    }

    /**
     * R2 (TouchV1): the session's connect attaches the machine, opens the link and resets the reader (1027); on the
     * session's timeout in Unknown the reader's info (257) is read: not configured yet.
     */
    @Test
    fun connectResetsTheReaderAndReadsItsInfo() {
        val reader = CardReaderTouchV1StandIn(256).apply { attach(app) }
        val machine = machine()

        machine.onEvent(ActiveState.INSTANCE)
        await { it === ReaderState.Unknown }
        machine.onEvent(IdleState.INSTANCE)
        await { it is ReaderState.NotConfigured }

        assertTrue(states.any { it === ReaderState.AttachedToTransport } && states.any { it is ReaderState.Connecting })
        assertEquals("0000000256", (states.last() as ReaderState.NotConfigured).card.serial)
        assertEquals(listOf(1027, 257), reader.received)
    }

    /** The SDK's payment handlers (TransactionsManager's list) on a configured, ready TouchV1 machine; the card on the reader, a 25 SEK payment starts. */
    private fun pay(backend: standin.payment.CardPaymentBackendStandIn, reader: CardReaderTouchV1StandIn): StandardPaymentTransaction {
        val machine = machine()
        val api = payment.state.apiOf(backend)
        // with the SDK's card-removal and approved-message registries
        val texts = payment.state.answering<card.reader.Translations> { "text" }
        (payment.state.paymentHandlers(payment.state.answering { if (it == "currentState") Result2.Idle else api }) + listOf(ReaderRegistry(texts,
            Dispatcher.create("touch-removal")), com.torlatro.sdk.feature.cardreader.payment.ReaderRegistry(texts, Dispatcher.create("touch-messages"))))
            .forEach { it.onReaderConnected("touch", com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.DatecsTouchV1, machine) }
        machine.onEvent(ActiveState.INSTANCE)
        await { it === ReaderState.Unknown }
        machine.onEvent(IdleState.INSTANCE)
        await { it is ReaderState.NotConfigured }
        val known = states.last() as ReaderState.NotConfigured
        machine.onEvent(ConfigurationEvent.Start("config", TerminalConfig(0L, api)))
        await { it is ReaderState.ConfigurationStarted }
        machine.onEvent(ConfigurationEvent.Done(ConfigEntry.create(0L, known.card.software, mapOf("INIT_TRANSACTION" to payment.state.initCommand),
            SoftwareUpdateState.UpToDate, PinBypassSupport.Supported)))
        await { it is ReaderState.Configured }
        machine.onEvent(FinishedAction("Ready", card.reader.ReaderMessage.Hello))
        await { it is ReaderState.Ready }
        val sek = java.util.Currency.getInstance("SEK")
        val payment = StandardPaymentTransaction(java.util.UUID.randomUUID(), 2500L, sek, com.torlatro.sdk.feature.cardreader.payment.TransactionReference.Builder("ref-1").build(),
            tipping.PaymentConfig(sek, emptyList(), false, null, null), com.torlatro.sdk.feature.cardreader.payment.ReaderStatus.Connected)
        reader.card = true
        machine.onEvent(com.torlatro.sdk.feature.cardreader.payment.PaymentAction.TransactionCreated(payment))
        return payment
    }

    /**
     * S3 on the TouchV1 reader: configured with the account's init command and ready, a payment starts the transaction
     * (1025), the reader reads the card (1153), the backend approves it and its answer goes to the card (1026); the
     * backend's approval then validates the payment, and the SDK's approval step ends it approved; the card left in,
     * the approved text is shown on the reader until the reader tells the card is taken out; the thank-you and the
     * completion follow, as on V2.
     */
    @Test
    fun aPaymentOnTheReaderGoesOnlineAndTheBackendApprovesIt() = standin.payment.CardPaymentBackendStandIn().use { backend ->
        val reader = CardReaderTouchV1StandIn().apply { attach(app) }
        val payment = pay(backend, reader)

        // approved with the card in: the approved text goes to the reader's display, which waits for the card's removal
        await { it is ReaderState.RemoveCardMessageShown }
        reader.removeCard()
        // then the thank-you is shown and 2 s later the payment ends
        await { it is ReaderState.ThankYouMessageShown || it is ReaderState.TransactionCompleted }
        await(1) { it is ReaderState.TransactionCompleted }
        assertEquals(listOf("TransactionApproved", "RemoveCard", "ShowingRemoveCardMessage", "RemoveCardMessageShown", "CardIsRemoved",
            "ShowingThankYouMessage", "ThankYouMessageShown", "TransactionCompleted"),
            states.map { it.javaClass.simpleName }.dropWhile { it != "TransactionApproved" }.distinct())
        assertEquals("text", (states.first { it is ReaderState.ShowingRemoveCardMessage } as ReaderState.ShowingRemoveCardMessage).message)
        assertEquals(2, reader.received.dropWhile { it != 1026 }.count { it == 1281 })
        val approved = states.first { it is ReaderState.TransactionApproved } as ReaderState.TransactionApproved
        assertTrue(backend.payments.getValue(payment.id.toString()).approved && approved.approval.owner == "TRANSACTION_APPROVED"
            && approved is com.torlatro.sdk.feature.cardreader.payment.PaymentState.Finished)
        assertTrue(reader.received.containsAll(listOf(1025, 1026)))
    }

    /**
     * S3 on the TouchV1 reader, the backend approving in a plain two-round conversation: its commands for the card carry
     * no result (batch done), the card's last answer (1154) goes back to it (CardReaderManager2) and its finished
     * conversation validates the payment, which ends approved.
     */
    @Test
    fun theCardsLastAnswerIsValidatedByTheBackend() = standin.payment.CardPaymentBackendStandIn().use { backend ->
        backend.commandsFirst = true
        val reader = CardReaderTouchV1StandIn().apply { attach(app) }
        pay(backend, reader)
        await { it is ReaderState.RemoveCardMessageShown }
        val steps = listOf("TransactionAuthBatchDone", "TransactionValidating", "TransactionValidated", "TransactionApproved")
        assertEquals(steps, states.map { it.javaClass.simpleName }.filter { it in steps }.distinct())
        assertEquals("COMMUNICATION_FINISHED", (states.first { it is ReaderState.TransactionApproved } as ReaderState.TransactionApproved).approval.key)
        reader.removeCard()
    }
}
