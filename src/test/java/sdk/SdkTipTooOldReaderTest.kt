package sdk

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import readerui.AdvertisingV2Reader
import readerui.pairAV2ReaderFromTheSettings
import readerui.settle
import standin.bluetooth.CardReaderV2StandIn

@RunWith(RobolectricTestRunner::class)
class SdkTipTooOldReaderTest : SdkPaymentTest() {
    /**
     * A V2 reader paired from the settings is too old for percentage tips, the style picked on the tipping settings screen: the
     * payment screen says so (ReaderProgressFragment); its cancel-tipping button lets the payment go on with the fare alone, which
     * the reader takes and the card pays (approved and finalized at the backend).
     */
    @Test
    fun aReaderTooOldForPercentageTipsTakesTheFareAloneOnceTippingIsCancelled() {
        val reader = CardReaderV2StandIn().apply { software = byteArrayOf(1, 0, 8, 0) }
        pairAV2ReaderFromTheSettings(app, backend.url, AdvertisingV2Reader(reader))
        turnTippingOn(percentage = true)
        val sdk = payByCard()

        fun notSupported() = sdk.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<cardreader.ui.ReaderProgressFragment>().firstOrNull { it.isResumed }
        settle { notSupported() != null }
        notSupported()!!.requireView().findViewById<View>(cardreader.feature.ViewIds.cancelTippingButton).performClick()
        settle { reader.amounts.isNotEmpty() }
        reader.insertCard()
        settle { backend.payments.values.any { it.finalized } }
        assertEquals(listOf(2500L), reader.amounts)
        assertEquals(listOf(2500L to true), backend.payments.values.map { it.amount to it.finalized })
    }
}
