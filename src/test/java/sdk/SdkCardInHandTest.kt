package sdk

import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentViewModel
import app.payment3.CardReaderPayment
import app.payment3.CardReaderPayment.PaymentEventState
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.ui.TorlatroActivity
import driver2.SignedInDriverTest
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.dispatch.DispatchServerStandIn
import standin.payment.CardPaymentBackendStandIn

/**
 * S3 from the program's start: a finished job (JobController.completeJob) opens the cashier; the driver takes the fare
 * to the payments and chooses the card (the company's card-present processor is the SDK): card in hand starts the
 * SDK's payment screen for the fare.
 */
@RunWith(RobolectricTestRunner::class)
class SdkCardInHandTest : SignedInDriverTest() {
    private val backend = CardPaymentBackendStandIn()

    @After fun stopBackend() {
        backend.close()
        CardReaderFeatureStandIn.stop()
    }

    override fun prepare(server: DispatchServerStandIn) = offerCardPayments(server)

    @Test
    fun aFinishedJobsCardPaymentOpensTheSdkPaymentForTheFare() {
        CardReaderFeatureStandIn.backend = backend.url
        CardReaderFeatureStandIn.start()
        CardReaderFeatureStandIn.bluetooth(true)
        val card = aFinishedJobPaidByCard()
        val sdk = Robolectric.buildActivity(TorlatroActivity::class.java, shadowOf(card.get()).nextStartedActivityForResult.intent).setup()
        // The SDK's payment screen runs the payment of the fare (cents) and, with no reader paired, asks for one.
        val payment = ViewModelProvider(sdk.get())[PaymentViewModel::class.java]
        await { payment.state.value is PaymentEventState.ConnectReaderEvent }
        assertEquals(2500L, (payment.state.value as CardReaderPayment.HasTransaction).paymentTransaction.amount)
        sdk.pause().stop().destroy()
        card.pause().stop().destroy()
    }
}
