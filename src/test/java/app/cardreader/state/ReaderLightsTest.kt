package app.cardreader.state

import android.content.pm.PackageManager
import analytics.dispatch.EventTracker2
import app.cardpayment.EntryMode
import app.cardpayment.ReaderDescriptor
import app.cardpayment.StandardPaymentTransaction
import app.cardpayment.statemachine.CardReaderFactory
import app.cardreader.session.ReaderController
import app.observable.MutableValue
import app.thread.Dispatcher
import card.reader.CardReaderInfo
import card.reader.Flags
import card.reader.ReaderSoftwareInfo
import card.reader.Result2
import com.torlatro.sdk.feature.cardreader.payment.ReaderStatus
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.Currency
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tipping.PaymentConfig
import v1.AccessibilityService

/** S3 on the phone's own reader: the terminal's lights are on while a card is presented on it, off once it authorizes. */
@RunWith(RobolectricTestRunner::class)
class ReaderLightsTest {

    private val tasks = ArrayDeque<() -> Unit>()
    private val scope = object : Dispatcher {
        override fun post(task: () -> Unit) { tasks.addLast(task) }
        override fun dispatch(task: () -> Unit) { tasks.addLast(task) }
        override fun schedule(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) {}
        override fun cancel(tag: String) {}
    }
    private fun drain() { while (tasks.isNotEmpty()) tasks.removeFirst()() }

    private fun reader(model: ReaderModel) = ReaderDescriptor("id", CardReaderInfo(model, "Reader", ReaderColor.Unknown, "SN1",
        Flags(false, true, false, false, false), ReaderSoftwareInfo(7, "2.1", "fw-9")), Result2.Absent)

    @Test
    fun theLightsFollowACardPresentedOnTheTouchReader() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val phone = CardReaderFactory.createCardReader(app, EventTracker2 { }, scope)
        val payments = MutableValue.create<TransactionsManagerApi.State>(TransactionsManagerApi.State.EmptyState)
        val session = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ReaderController::class.java)) { _, m, _ ->
            if (m.name == "getState") MutableValue.create<ReaderController.ReaderState>(ReaderController.ReaderState.Initial) else null
        } as ReaderController
        val manager = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TransactionsManagerApi::class.java)) { _, m, _ ->
            if (m.name == "getState") payments else null
        } as TransactionsManagerApi
        phone.startTransaction(session, manager)
        drain()

        val id = UUID.randomUUID()
        val priced = StandardPaymentTransaction(id, 2500L, Currency.getInstance("SEK"), TransactionReference.Builder("ref-1").build(),
            PaymentConfig(Currency.getInstance("SEK"), emptyList(), false, null, null), ReaderStatus.Connected)
        val paymentState = MutableValue.create<Transaction.State>(Transaction.State.InitialState)
        val payment = object : Transaction {
            override val id = id
            override val reference = priced.reference
            override val state = paymentState
            override fun submit(action: Transaction.Action) {}
        }
        payments.update { TransactionsManagerApi.State.HasTransactionState(listOf(payment), emptyList()) }
        drain()
        val lights = AccessibilityService.get(app)
        val listener = object : card.reader.ReaderStateListener {
            override fun onEvent(event: card.reader.ReaderEvent) = true
            override fun getState(): app.observable.Observable<card.reader.ReaderState> = MutableValue.create(object : card.reader.ReaderState {})
        }
        // a card presented on a Bluetooth reader leaves them off; on the phone's TouchV1 reader they go on
        paymentState.update { Transaction.State.PresentCardState(priced, reader(ReaderModel.DatecsV2), emptyList(), listener) }
        drain()
        assertFalse(lights.enabled)
        paymentState.update { Transaction.State.PresentCardState(priced, reader(ReaderModel.DatecsTouchV1), emptyList(), listener) }
        drain()
        assertTrue(lights.enabled)
        paymentState.update { Transaction.State.AuthorizingState(priced, reader(ReaderModel.DatecsTouchV1), EntryMode.Contactless, listener) }
        drain()
        assertFalse(lights.enabled)
    }
}
