package sdk

import analytics.dispatch.DeviceController
import analytics.dispatch.Event
import analytics.dispatch.ReportState
import analytics.dispatch.TimedEvent
import com.cyridor.driver.app.DriverApp
import core.ZettleSdk
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import standin.payment.CardPaymentBackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * S7 from the program's start: the SDK start (DriverApp -> TorlatroLauncher) builds the tracker with the attempt adapter
 * and registers the attempt report at the server the settings give (a localhost stand-in); the TimedEvent the payment
 * hub's reader registry tracks when a payment ends is stored, and the upload posts each attempt, one a request (to the stand-in).
 */
@RunWith(RobolectricTestRunner::class)
class SdkAttemptReportTest {
    private val server = CardPaymentBackendStandIn()

    @After
    fun tearDown() = server.close()

    @Test
    fun paymentAttemptsReachTheAttemptReportOneByOne() {
        val app = RuntimeEnvironment.getApplication()
        // The attempt report's server setting pointed at the stand-in, and the app's SDK start run again (as the next start would).
        app.getSharedPreferences("server_settings", 0).edit().putString("attempt_report_server", server.url.trimEnd('/')).commit()
        DriverApp::class.java.getDeclaredMethod("initTorlatroSdk").apply { isAccessible = true }.invoke(app)
        val tracker = ZettleSdk.eventTracker()!!

        tracker.track(TimedEvent(ReportState.Text("CONTACTLESS_EMV"), 1000L, 1234L, Event.Completed))
        tracker.track(TimedEvent(ReportState.Text("EMV"), 5000L, 800L, Event.NamedEvent("Declined")))
        // The upload, as the periodic upload work runs it.
        DeviceController.create(app).start()

        val attempts = mutableMapOf<String, JSONObject>()
        while (attempts.size < 2) server.attempts.poll(30, TimeUnit.SECONDS)!!.let { attempts[it.getString("outcome")] = it }
        val paid = attempts.getValue("Completed")
        assertEquals("CONTACTLESS_EMV", paid.getString("entryMode"))
        assertEquals("1.234", paid.getString("duration"))
        assertEquals(app.packageName, paid.getString("appId"))
        assertEquals("EMV", attempts.getValue("Declined").getString("entryMode"))
    }
}
