package qrc

import analytics.dispatch.EventRecord
import analytics.dispatch.EventTracker2
import app.logging.Logger2
import app.payment.ReaderStateSource
import app.payment.ReaderStateSource.ReaderState
import app.sdk.info.AppInfo
import app.thread.Dispatcher
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import log.location.Location2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import qrc.analytics.AnalyticsMapper
import qrc.analytics.TransactionAnalytics
import qrc.analytics.ViewedReasonTracker
import qrc.analytics.createTransactionEvent
import qrc.transaction.QrcCancelReason
import qrc.transaction.QrcCheckoutData
import qrc.transaction.QrcPaymentService
import qrc.transaction.QrcPaymentService.QrcServiceState
import qrc.transaction.createTransaction
import standin.qrc.QrcServiceStandIn
import java.util.Currency
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class QrcPaymentTest {
    private val service = QrcServiceStandIn()
    private val events = CopyOnWriteArrayList<String>()
    private val tracker = object : EventTracker2 {
        override fun track(event: EventTracker2.Event) {
            events += (event as EventRecord).action
        }
    }
    private val appInfo = object : AppInfo {
        override val appId = "test"
        override fun appKey() = "key"
        override fun userAgent() = "agent"
        override fun appVersion() = "1"
        override fun locale() = "en"
        override fun sdkVersion() = "1"
        override fun versionCode() = 1
    }

    @After
    fun close() = service.close()

    private fun transaction(
        checkout: QrcCheckout,
        reader: ReaderState = ReaderState.IdleState,
        location: Location2? = Location2(59.33, 18.06),
    ): QrcPaymentService {
        val info = QrcCheckoutData(UUID.randomUUID(), Currency.getInstance("USD"), "org-1", checkout, "ride-1")
        val readers = object : ReaderStateSource {
            override fun stateFor(uid: Long) = reader
        }
        val locations = object : LocationInfo {
            override val location = location
        }
        val analytics = AnalyticsMapper.create(
            TransactionAnalytics.createTransactionEvent(info.id, QrcPaymentType.PayPal, appInfo, tracker),
            ViewedReasonTracker.create(QrcPaymentType.PayPal, tracker),
        )
        return QrcPaymentService.createTransaction(
            QrcPaymentType.PayPal, info, readers, service.client(), locations, analytics,
            Dispatcher.create("qrc-payment"), Logger2.get("test"),
        )
    }

    /** Starts the payment and collects its states until [last] holds. */
    private fun run(payment: QrcPaymentService, onState: (QrcServiceState) -> Unit = {}, last: (QrcServiceState) -> Boolean): List<QrcServiceState> {
        val states = CopyOnWriteArrayList<QrcServiceState>()
        val done = CountDownLatch(1)
        payment.state.addObserver { state ->
            states += state
            onState(state)
            if (last(state)) done.countDown()
        }
        payment.dispatch(QrcPaymentService.QrcServiceAction.StartAction)
        assertTrue("states: $states", done.await(30, TimeUnit.SECONDS))
        return states
    }

    @Test
    fun aBuyerPaysTheQrCodeShown() {
        val payment = transaction(QrcCheckout(1500, listOf(QrcCheckout.Product("Ride", 1500))))

        val states = run(payment, onState = { state ->
            if (state is QrcServiceState.HasSocketState.SubscribedState) Thread { service.buyerPays(state.sessionReference.qrcSessionUuid) }.start()
        }) { it is QrcServiceState.CompletedServiceState || it is QrcServiceState.FailedServiceState }

        val completed = states.last() as QrcServiceState.CompletedServiceState
        assertEquals(1500L, completed.payment.amount)
        assertEquals("PAYPAL", completed.payment.type)
        assertTrue(states.any { it is QrcServiceState.HasSocketState.SubscribedState && it.sessionReference.qrcPayload.startsWith("https://qr.") })
        assertTrue(events.containsAll(listOf("ViewedInitializingTransaction", "ViewedQRCodeScanned", "ViewedPaymentConfirmed", "ViewedPaymentAckStarted")))
    }

    @Test
    fun theBuyerCancellingEndsThePaymentAsCancelledByBuyer() {
        val payment = transaction(QrcCheckout(900, listOf(QrcCheckout.Product("Ride", 900))))

        val states = run(payment, onState = { state ->
            if (state is QrcServiceState.HasSocketState.SubscribedState) Thread { service.buyerCancels(state.sessionReference.qrcSessionUuid) }.start()
        }) { it is QrcServiceState.FailedServiceState }

        assertSame(QrcCancelReason.CancelledByBuyer, (states.last() as QrcServiceState.FailedServiceState).reason)
        assertTrue(events.contains("ViewedCancelledByBuyer"))
    }

    @Test
    fun theMerchantCancelsBeforeTheCodeIsScannedAndTheSessionIsDeleted() {
        val payment = transaction(QrcCheckout(900, listOf(QrcCheckout.Product("Ride", 900))))

        val states = run(payment, onState = { state ->
            if (state is QrcServiceState.HasSocketState.SubscribedState) payment.cancel()
        }) { it is QrcServiceState.FailedServiceState }

        assertSame(QrcCancelReason.CancelledByMerchant, (states.last() as QrcServiceState.FailedServiceState).reason)
        val session = service.sessionIds.single()
        val deadline = System.currentTimeMillis() + 30_000
        while (service.sessionState(session) != "CANCELLED" && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("CANCELLED", service.sessionState(session))
    }

    @Test
    fun aPaymentFailsBeforeAnyCallWhenTheAmountIsOutOfLimitsOrNoLocationIsKnown() {
        val tooHigh = run(transaction(QrcCheckout(90000), reader = ReaderState.ResetDelayState(50000))) { it is QrcServiceState.FailedServiceState }
        assertEquals(50000L, ((tooHigh.last() as QrcServiceState.FailedServiceState).reason as QrcCancelReason.AboveMaximum).amount)

        val noLocation = run(transaction(QrcCheckout(500, listOf(QrcCheckout.Product("Ride", 500))), location = null)) { it is QrcServiceState.FailedServiceState }
        assertSame(QrcCancelReason.LocationFetchFailed, (noLocation.last() as QrcServiceState.FailedServiceState).reason)
        assertTrue(service.sessionIds.isEmpty())
    }

    @Test
    fun aBlankProductNameAndAnUnfinishedActivationAreTurnedDownByTheService() {
        val blank = run(transaction(QrcCheckout(500, listOf(QrcCheckout.Product(" ", 500))))) { it is QrcServiceState.FailedServiceState }
        assertSame(QrcCancelReason.ProductWithoutDescription, (blank.last() as QrcServiceState.FailedServiceState).reason)

        QrcServiceStandIn(onboarded = emptySet()).use { notOnboarded ->
            val info = QrcCheckoutData(UUID.randomUUID(), Currency.getInstance("USD"), "org-1", QrcCheckout(500, listOf(QrcCheckout.Product("Ride", 500))), null)
            val payment = QrcPaymentService.createTransaction(
                QrcPaymentType.PayPal, info, object : ReaderStateSource { override fun stateFor(uid: Long) = ReaderState.IdleState },
                notOnboarded.client(), object : LocationInfo { override val location = Location2(1.0, 2.0) },
                AnalyticsMapper.create(TransactionAnalytics.createTransactionEvent(info.id, QrcPaymentType.PayPal, appInfo, tracker), ViewedReasonTracker.create(QrcPaymentType.PayPal, tracker)),
                Dispatcher.create("qrc-payment-2"), Logger2.get("test"),
            )
            val states = run(payment) { it is QrcServiceState.FailedServiceState }
            assertSame(QrcCancelReason.ActivationNotCompleted, (states.last() as QrcServiceState.FailedServiceState).reason)
        }
    }
}
