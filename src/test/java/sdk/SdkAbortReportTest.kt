package sdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import readerui.AdvertisingV2Reader
import readerui.pairAV2ReaderFromTheSettings
import readerui.settle
import standin.bluetooth.CardReaderV2StandIn

@RunWith(RobolectricTestRunner::class)
class SdkAbortReportTest : SdkPaymentTest() {
    /**
     * R5 on a V2 reader paired from the settings: in a two-round approval the reader's link drops as the backend's commands for the
     * card go to it: the abort is reported (datecs/abort) and the approval reversed at the backend.
     */
    @Test
    fun anApprovalWhoseReaderLinkDropsMidConversationIsReversedAtTheBackend() {
        val reader = CardReaderV2StandIn().apply { dropOn = 1026 }
        pairAV2ReaderFromTheSettings(app, backend.url, AdvertisingV2Reader(reader))
        backend.commandsFirst = true
        payByCard()
        settle { reader.amounts.isNotEmpty() }
        reader.insertCard()
        settle { backend.payments.values.any { it.reversal != null } }
        assertEquals(listOf("ReaderDisconnected"), backend.payments.values.map { it.reversal })
    }
}
