package qrc

import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason
import com.torlatro.sdk.feature.qrc.refund.RefundModule
import com.torlatro.sdk.feature.qrc.refund.RefundModule.RefundState
import com.torlatro.sdk.feature.qrc.refund.RefundType
import com.torlatro.sdk.feature.qrc.refund.RetrieveFailureReason
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.qrc.QrcServiceStandIn

@RunWith(RobolectricTestRunner::class)
class QrcRefundModuleTest {
    private val service = QrcServiceStandIn()

    @After
    fun close() = service.close()

    private fun refund(paymentReference: String, type: RefundType): List<RefundState> = runBlocking {
        RefundModule(service.client(), QrcPaymentType.PayPal)
            .refundPayment(CompletableDeferred(Unit), paymentReference, "refund-1", type)
            .toList()
    }

    @Test
    fun refundsAPaidPaymentFoundByItsReference() {
        val payment = service.pay(1500, "ride-42")

        val states = refund("ride-42", RefundType.Full)

        assertSame(RefundState.Started, states[0])
        assertSame(RefundState.Retrieving, states[1])
        assertEquals(payment.id, (states[2] as RefundState.PaymentRetrieved).payment.id)
        val done = states.last() as RefundState.RefundSucceeded
        assertEquals(1500L, done.amount)
        assertEquals("refund-1", done.message)
    }

    @Test
    fun refundsBeyondWhatIsLeftAreTurnedDown() {
        service.pay(1000, "ride-7")

        assertTrue(refund("ride-7", RefundType.Partial(400)).last() is RefundState.RefundSucceeded)
        assertSame(RefundFailureReason.AmountTooHigh, (refund("ride-7", RefundType.Partial(700)).last() as RefundState.RefundFailed).reason)
        assertTrue(refund("ride-7", RefundType.Partial(600)).last() is RefundState.RefundSucceeded)
        assertSame(RefundFailureReason.AlreadyRefunded, (refund("ride-7", RefundType.Full).last() as RefundState.RefundFailed).reason)
    }

    @Test
    fun anUnknownPaymentFailsAtRetrieval() {
        val states = refund("no-such-ride", RefundType.Full)

        assertSame(RetrieveFailureReason.NotFound, (states.last() as RefundState.RetrieveFailed).reason)
        assertTrue(states.none { it is RefundState.RefundRequested })
    }

    @Test
    fun aServiceThatCannotBeReachedFailsAsANetworkError() {
        service.close()

        val states = refund("ride-9", RefundType.Full)

        assertSame(RetrieveFailureReason.NetworkError, (states.last() as RefundState.RetrieveFailed).reason)
        assertTrue(states.none { it is RefundState.RefundRequested })
    }
}
