package sdk

import analytics.dispatch.AnalyticsAdapter
import analytics.dispatch.DeviceController
import analytics.dispatch.Event
import analytics.dispatch.EventTracker2
import analytics.dispatch.HerdAttemptReport
import analytics.dispatch.ReportState
import analytics.dispatch.TimedEvent
import app.sdk.info.AppInfo
import app.user.UserModule
import auth.UserConfigProvider
import com.sun.net.httpserver.HttpServer
import com.zalsavel.android.auth.TorlatroAuth
import http.createHttpClient
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import torlatro.TorlatroSession

/**
 * S7, payment attempts: the TimedEvent the payment hub's reader registry tracks when a payment ends
 * goes through the SDK's tracker (with the attempt adapter, on the account the start signed in) into
 * the event store, and the attempt report uploads it, one attempt a request, to its server (a
 * localhost stand-in).
 */
@RunWith(RobolectricTestRunner::class)
class SdkAttemptReportTest {
    private val posted = LinkedBlockingQueue<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/attemptreport") { ex ->
            posted += JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            ex.sendResponseHeaders(200, -1)
            ex.close()
        }
        start()
    }
    private val appInfo = object : AppInfo {
        override val appId = "driver"
        override fun appKey() = "key"
        override fun userAgent() = "driver/1"
        override fun appVersion() = "1.0"
        override fun locale() = "en"
        override fun sdkVersion() = "2.16.2"
        override fun versionCode() = 1
    }

    @After
    fun tearDown() {
        DeviceController.sinks.clear()
        server.stop(0)
    }

    @Test
    fun paymentAttemptsReachTheAttemptReportOneByOne() {
        val account = UserModule(UserConfigProvider(TorlatroAuth.instance, TorlatroSession.getInstance().authState), null)
        DeviceController.sinks.add(HerdAttemptReport(createHttpClient {}, "http://127.0.0.1:${server.address.port}/attemptreport"))
        val tracker = EventTracker2.Builder(RuntimeEnvironment.getApplication(), false).setInterval(0, TimeUnit.MINUTES)
            .addAdapter(AnalyticsAdapter.FACTORY.create(account, appInfo)).build()

        tracker.track(TimedEvent(ReportState.Text("CONTACTLESS_EMV"), 1000L, 1234L, Event.Completed))
        tracker.track(TimedEvent(ReportState.Text("EMV"), 5000L, 800L, Event.NamedEvent("Declined")))

        val first = posted.poll(10, TimeUnit.SECONDS)!!
        assertEquals("CONTACTLESS_EMV", first.getString("entryMode"))
        assertEquals("1.234", first.getString("duration"))
        assertEquals("Completed", first.getString("outcome"))
        assertEquals("driver", first.getString("appId"))
        assertEquals("Declined", posted.poll(10, TimeUnit.SECONDS)!!.getString("outcome"))
    }
}
