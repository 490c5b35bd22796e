package sdk

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import readerui.AdvertisingV2Reader
import readerui.pairAV2ReaderFromTheSettings
import readerui.settle
import standin.bluetooth.CardReaderV2StandIn
import com.torlatro.sdk.ui.TorlatroActivity

@RunWith(RobolectricTestRunner::class)
class SdkTipTooOldReaderTest : SdkPaymentTest() {
    /**
     * A V2 reader paired from the settings is too old for percentage tips, the style picked on the tipping settings screen: the
     * payment screen says so (ReaderProgressFragment); its cancel-tipping button lets the payment go on with the fare alone, which
     * the reader takes and the card pays (approved and finalized at the backend); the screen ends with the result, which reaches the
     * cashier: the fare is paid.
     */
    @Test
    fun aReaderTooOldForPercentageTipsTakesTheFareAloneOnceTippingIsCancelled() {
        val reader = CardReaderV2StandIn().apply { software = byteArrayOf(1, 0, 8, 0) }
        pairAV2ReaderFromTheSettings(app, backend.url, AdvertisingV2Reader(reader))
        turnTippingOn(percentage = true)
        val card = aFinishedJobPaidByCard()
        val toSdk = shadowOf(card.get()).nextStartedActivityForResult.intent
        val sdk = Robolectric.buildActivity(TorlatroActivity::class.java, toSdk).setup().get()

        fun notSupported() = sdk.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<cardreader.ui.ReaderProgressFragment>().firstOrNull { it.isResumed }
        settle { notSupported() != null }
        notSupported()!!.requireView().findViewById<View>(cardreader.feature.ViewIds.cancelTippingButton).performClick()
        settle { reader.amounts.isNotEmpty() }
        reader.insertCard()
        settle { backend.payments.values.any { it.finalized } }
        assertEquals(listOf(2500L), reader.amounts)
        assertEquals(listOf(2500L to true), backend.payments.values.map { it.amount to it.finalized })
        settle { sdk.isFinishing }
        reader.removeCard()
        shadowOf(card.get()).receiveResult(toSdk, shadowOf(sdk).resultCode, shadowOf(sdk).resultIntent)
        card.pause().resume()
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(card.get()).resultCode)
        assertEquals(0L, app.cashierPaymentManager.getSession(card.get().intent.getLongExtra("job_id", 0)).findClient(card.get().intent.getLongExtra("client_id", 0)).balanceDue)
    }
}
