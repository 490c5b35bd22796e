package sessions

import analytics.dispatch.EventRecord
import analytics.dispatch.EventTracker2
import app.connection.ConnectionState
import app.connection.Timing
import card.reader.CardReaderInfo
import card.reader.Flags
import card.reader.ReaderSoftwareInfo
import card.reader.ReaderStateListener
import card.reader.Result2
import cardreader.update.ReaderStateListener as UpdateReporter
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import update.UpdateError

/** R4: a reader's firmware update is reported to analytics from its connection states. */
@RunWith(RobolectricTestRunner::class)
class SessionsUpdateReporterTest {

    private val events = mutableListOf<EventRecord>()
    private val tracker = EventTracker2 { events.add(it as EventRecord) }
    private val machine = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ReaderStateListener::class.java)) { _, _, _ ->
        throw UnsupportedOperationException() } as ReaderStateListener
    private val card = CardReaderInfo(ReaderModel.DatecsV2, "Reader", ReaderColor.values()[0], "SN1",
        Flags(true, false, false, false, false), ReaderSoftwareInfo(7, "2.1", "fw-9"))
    private val reporter = UpdateReporter.factory.create(tracker, RuntimeEnvironment.getApplication(), machine)

    private fun connected(link: Timing) = ConnectionState.Connected("r1", card, Result2.Absent, link)

    @Test
    fun anUpdateIsReportedFromStartToFailure() {
        val running = connected(Timing.Running)
        val progress = connected(Timing.Interval(40.0, 10_000))
        reporter.onStateChanged(running, progress)
        reporter.onStateChanged(progress, connected(Timing.Sample(UpdateError.NetworkError, 75_500)))

        assertEquals(listOf("Started", "Failed"), events.map { it.value })
        val failed = events[1].payload
        assertEquals("NetworkError", failed.getString("reason"))
        assertEquals(40.0, failed.get("progress") as Double, 0.0)
        assertEquals(65L, (failed.get("elapsedTime") as Number).toLong())
        assertEquals(events[0].payload.getString("updateSessionId"), failed.getString("updateSessionId"))
    }

    @Test
    fun aRebootThenAPausedReaderIsAFailureAndARunningOneFinishes() {
        val delay = connected(Timing.Delay(80_000))
        reporter.onStateChanged(connected(Timing.Interval(99.0, 10_000)), delay)
        reporter.onStateChanged(delay, connected(Timing.Paused))
        reporter.onStateChanged(delay, connected(Timing.Running))

        assertEquals(listOf("StartedReboot", "Failed", "Finished"), events.map { it.value })
        assertEquals("Unknown", events[1].payload.getString("reason"))
    }
}
