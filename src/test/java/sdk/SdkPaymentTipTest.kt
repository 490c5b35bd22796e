package sdk

import app.cardreader.ui.PaymentFlowFragment
import com.torlatro.sdk.feature.tipping.ui.TipPercentageFragment
import com.torlatro.sdk.feature.tipping.ui.TippingHostFragment
import com.torlatro.sdk.ui.TorlatroActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import readerui.AdvertisingV2Reader
import readerui.pairAV2ReaderFromTheSettings
import readerui.settle
import standin.bluetooth.CardReaderV2StandIn

/** The tip screens the SDK host shows inside its payment flow screen. */
fun TorlatroActivity.tipScreens() = supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
    .filterIsInstance<PaymentFlowFragment>().flatMap { it.childFragmentManager.fragments }.filterIsInstance<TippingHostFragment>()
    .flatMap { it.childFragmentManager.fragments }

/**
 * S4 from the program's start: a V2 reader paired from the settings, tipping turned on (tips as an amount) on the tipping settings
 * screen, a finished job's fare taken by card: the payment asks the reader for the tip (its capture command, 1029) and the SDK's
 * payment screen offers it too (PaymentFlowFragment -> TippingHostFragment, in the account's first tip style, percentage); the
 * machine goes on with the reader's answer: the customer's $3.00 entered on the reader goes with the fare.
 */
@RunWith(RobolectricTestRunner::class)
class SdkPaymentTipTest : SdkPaymentTest() {
    @Test
    fun theTipIsOfferedOnThePaymentScreenAndTheReadersTipGoesWithTheFare() {
        val reader = CardReaderV2StandIn().apply { tip = null }
        pairAV2ReaderFromTheSettings(app, backend.url, AdvertisingV2Reader(reader))
        turnTippingOn(percentage = false)
        val sdk = payByCard()

        settle { sdk.tipScreens().any { it is TipPercentageFragment && it.isResumed } }
        assertTrue("${reader.received}", 1029 in reader.received)
        reader.enterTip(300)
        settle { reader.amounts.isNotEmpty() }
        assertEquals(listOf(2800L), reader.amounts)
    }
}
