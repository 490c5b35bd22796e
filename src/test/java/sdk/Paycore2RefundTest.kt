package sdk

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundInfo
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundStore
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.payment.CardPaymentBackendStandIn

/**
 * The refund rules (S6) on the feature's RefundStore, against the card-payment backend (stand-in): a payment is looked
 * up by the app's reference and checked, an offline one is never sent, and the backend's refusals name their reason.
 */
@RunWith(RobolectricTestRunner::class)
class Paycore2RefundTest {
    private val backend = CardPaymentBackendStandIn()
    private val paid = CardPaymentBackendStandIn.Payment(2500, true, "ride-9").also { backend.payments["local-9"] = it }
    private val store get() = CardReaderFeature.refunds

    @Before
    fun start() {
        CardReaderFeatureStandIn.backend = backend.url
        CardReaderFeatureStandIn.start()
    }

    @After fun stop() {
        backend.close()
        CardReaderFeatureStandIn.stop()
    }

    private fun retrieve(reference: String): Any {
        val results = LinkedBlockingQueue<Any>()
        store.retrieveCardPayment(reference, object : RefundStore.RefundCallback<CardPaymentPayload, RetrieveCardPaymentFailureReason> {
            override fun onSuccess(payload: CardPaymentPayload) { results += payload }
            override fun onFailure(reason: RetrieveCardPaymentFailureReason) { results += reason }
        })
        var result: Any? = null
        await { result = results.poll(); result != null }
        return result!!
    }

    private val now = object : app.thread.Dispatcher {
        override fun post(task: () -> Unit) = task()
        override fun dispatch(task: () -> Unit) = task()
        override fun schedule(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) = task()
        override fun cancel(tag: String) {}
    }

    /** Schedules the refund, confirms it when it asks to, and returns its end state. */
    private fun refund(payment: CardPaymentPayload, amount: Long): RefundProcess.RefundState {
        val info = RefundInfo.RefundInfoBuilder(payment).setAmount(amount).setReference(TransactionReference.Builder("refund-1").build()).build()
        // Watched from before the action: a refund that ends at once leaves the store's list before any poll could see it.
        var scheduled: RefundProcess? = null
        val watch = app.observable.Observer<RefundStore.RefundState> { state ->
            (state as? RefundStore.RefundState.HasRefundsState)?.refunds?.firstOrNull { it.id == info.id }?.let { scheduled = it }
        }
        store.state.addObserverWithContext(watch, now)
        store.dispatch(RefundStore.RefundAction.ScheduleRefundAction(info))
        store.state.removeObserver(watch)
        // Watched, not read: a refund being sent holds its state while it waits for a location fix. Every state is
        // kept, as the one current at watching may come after a later one.
        val seen = java.util.concurrent.ConcurrentLinkedQueue<RefundProcess.RefundState>()
        scheduled!!.state.addObserverWithContext(app.observable.Observer { seen += it }, now)
        var end: RefundProcess.RefundState? = null
        await {
            if (seen.any { it is RefundProcess.RefundState.RefundStateWaitingConfirmation }) scheduled!!.send(RefundProcess.RefundEvent.RefundEventConfirm)
            end = seen.firstOrNull { it is RefundProcess.RefundState.RefundStateCompleted || it is RefundProcess.RefundState.RefundStateFailed }
            end != null
        }
        return end!!
    }

    private fun await(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            // the account's config and the location fix come on the main thread
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    @Test
    fun lookupFailuresAndRefusalsNameTheirReason() {
        assertTrue(retrieve("") is RetrieveCardPaymentFailureReason.NotFound)
        assertTrue(retrieve("ride-unknown") is RetrieveCardPaymentFailureReason.NotFound)
        val payment = retrieve("ride-9") as CardPaymentPayload
        assertTrue("the backend found it refundable", payment.isOnline)
        assertEquals(2500L, payment.amount)

        val offline = CardPaymentPayload(payment, false)
        assertTrue((refund(offline, 1000) as RefundProcess.RefundState.RefundStateFailed).failureReason is RefundFailureReason.NotRefundable)
        assertEquals("an offline payment never reaches the backend", 0L, paid.refunded)

        val tooHigh = refund(payment, 3000) as RefundProcess.RefundState.RefundStateFailed
        assertTrue("${tooHigh.failureReason}", tooHigh.failureReason is RefundFailureReason.AmountTooHigh)
        assertTrue(refund(payment, 2500) is RefundProcess.RefundState.RefundStateCompleted)
        val again = refund(payment, 1000) as RefundProcess.RefundState.RefundStateFailed
        assertTrue("${again.failureReason}", again.failureReason is RefundFailureReason.AlreadyRefunded)
        assertTrue("nothing left to refund", retrieve("ride-9") is RetrieveCardPaymentFailureReason.NotFound)
    }
}
