package sdk

import analytics.dispatch.EventUploader
import analytics.dispatch.Event
import analytics.dispatch.EventStore
import analytics.dispatch.ReportState
import analytics.dispatch.TimedEvent
import app.thread.Dispatcher
import com.cyridor.driver.app.DriverApp
import core.ZettleSdk
import java.util.concurrent.TimeUnit
import json.JsonObject2
import org.json.JSONObject
import standin.payment.CardPaymentBackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The app as it starts once the attempt report's server setting names the stand-in (the stand-in is up first, on a free port). */
class AttemptReportSetApp : DriverApp() {
    override fun onCreate() {
        server = CardPaymentBackendStandIn()
        getSharedPreferences("server_settings", 0).edit().putString("attempt_report_server", server.url.trimEnd('/')).commit()
        super.onCreate()
    }

    companion object {
        lateinit var server: CardPaymentBackendStandIn
    }
}

/**
 * S7 from the program's start: the SDK start (DriverApp -> TorlatroLauncher) builds the tracker with the attempt adapter
 * and registers the attempt report at the server the settings give (a localhost stand-in); the payment attempts tracked
 * on it are stored, and the upload (as the periodic upload work runs it) posts each one; the upload's retry rules.
 * The SDK's own records (tag "sdk") get no upload destination in the first commit, so none is tested.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = AttemptReportSetApp::class)
class SdkAnalyticsTest {
    private val server = AttemptReportSetApp.server
    private val app = RuntimeEnvironment.getApplication()
    private val store = EventStore.FACTORY.create(app)

    @After
    fun tearDown() = server.close()

    /** The tracker the app's SDK start built. */
    private fun tracker() = ZettleSdk.eventTracker()!!

    private fun attempt(mode: String, outcome: Event) = TimedEvent(ReportState.Text(mode), 1000L, 1234L, outcome)

    /** One upload run, to its end; the attempt reports the stand-in took during it. */
    private fun upload(): List<JSONObject> {
        val done = java.util.concurrent.CountDownLatch(2)
        EventUploader.create(app).apply {
            state.addObserverWithContext({ if ((it is EventUploader.State.Running) == (done.count == 2L)) done.countDown() }, Dispatcher.DEFAULT)
        }.start()
        done.await(60, TimeUnit.SECONDS)
        return generateSequence { server.attempts.poll() }.toList()
    }

    @Test
    fun paymentAttemptsReachTheAttemptReportOneByOne() {
        val tracker = tracker()
        tracker.track(attempt("CONTACTLESS_EMV", Event.Completed))
        tracker.track(attempt("EMV", Event.NamedEvent("Declined")))

        val attempts = upload().associateBy { it.getString("outcome") }
        val paid = attempts.getValue("Completed")
        assertEquals("CONTACTLESS_EMV", paid.getString("entryMode"))
        assertEquals("1.234", paid.getString("duration"))
        assertEquals(app.packageName, paid.getString("appId"))
        assertEquals("EMV", attempts.getValue("Declined").getString("entryMode"))
        assertNull(store.load("herd"))
    }

    @Test
    fun failedUploadIsTriedFourTimesAndKeptWhileARejectedOneIsDroppedOnTheLast() {
        tracker().track(attempt("EMV", Event.Completed))

        server.attemptStatus = 503
        assertEquals(4, upload().size)
        assertNotNull(store.load("herd"))

        server.attemptStatus = 400
        assertEquals(4, upload().size)
        assertNull(store.load("herd"))
    }

    @Test
    fun storeKeepsOnlyTheNewestEventsUpToTheLimit() {
        store.remove("sdk")
        repeat(3) { store.save("sdk", JsonObject2().put("n", it), 2) }
        assertEquals(listOf(1, 2), store.load("sdk")!!.second.map { it.getInt("n") })
    }
}
