package analytics

import analytics.Analytics.AnalyticsEvent
import analytics.dispatch.EventRecord
import analytics.dispatch.EventTracker2
import app.connection.ConnectionState
import card.reader.CardReaderInfo
import card.reader.Flags
import card.reader.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayuiAnalyticsTrackerTest {

    private val records = mutableListOf<EventRecord>()
    private val analytics = Analytics.create(object : EventTracker2 {
        override fun track(event: EventTracker2.Event) {
            records += event as EventRecord
        }
    })

    private val reader = ConnectionState.Sleeping(
        "r1",
        CardReaderInfo(
            ReaderModel.DatecsV1, "Reader", ReaderColor.White, "SN1",
            Flags(true, false, false, false, false), ReaderSoftwareInfo(3, "3.0", "fw-7")
        )
    )

    @Test
    fun aReaderEventCarriesTheReaderFields() {
        analytics.track(AnalyticsEvent.ViewedForgetPopup(reader))

        val record = records.single()
        assertEquals("CardReader", record.category)
        assertEquals("Settings", record.action)
        assertEquals("ForgetPopup", record.label)
        assertEquals("ViewedForgetPopup", record.value)
        val payload = record.payload
        // An unencrypted V1 reader is reported under its no-contactless tag.
        assertEquals("com.zalsavel.reader.datecs.1.no_ctls", payload.getString("readerType"))
        assertEquals("fw-7", payload.getString("serialNumber"))
        assertEquals("SLEEPING", payload.getString("connectionState"))
    }

    @Test
    fun tippingEventsLeaveOutFlagsThatWereNotGiven() {
        analytics.track(AnalyticsEvent.RefundTippingActivated(true))
        analytics.track(AnalyticsEvent.ViewedReaderList(emptyList()))

        val tipping = records[0].payload
        assertEquals("Settings", records[0].category)
        assertEquals(true, tipping.getBoolean("isRefundTippingOn"))
        assertFalse(tipping.has("isTippingOn"))
        assertFalse(tipping.has("readerType"))
        // An empty list still reports a count of 0.
        assertEquals(0, records[1].payload.getInt("readersCount"))
    }
}
