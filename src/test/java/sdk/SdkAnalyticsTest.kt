package sdk

import analytics.dispatch.DeviceController
import analytics.dispatch.EventRecord
import analytics.dispatch.EventSink
import analytics.dispatch.EventStore
import analytics.dispatch.EventTracker2
import android.os.Looper
import app.diagnostics.ResponseHandler
import app.http2.ApiClient
import com.torlatro.sdk.ui.ActivityEventReporter
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import json.JsonObject2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * S7: an SDK event goes through the tracker into the event store and is uploaded to the sinks;
 * the upload's retry rules.
 */
@RunWith(RobolectricTestRunner::class)
class SdkAnalyticsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = EventStore.FACTORY.create(context)

    /** Adapts EventRecords (the SDK's own events) to the JSON the backend takes. */
    private val adapter = object : EventTracker2.EventAdapter {
        override fun getTag() = "sdk"
        override fun adapt(event: EventTracker2.Event): JsonObject2? = (event as? EventRecord)?.let {
            JsonObject2().put("category", it.category).put("action", it.value).put("payload", it.payload)
        }
    }

    /** The upload endpoint: answers each batch with the given result. */
    private class Endpoint(private val answer: (ApiClient.UploadCallback) -> Unit) : EventSink {
        val batches = CopyOnWriteArrayList<List<JsonObject2>>()
        override fun getTag() = "sdk"
        override fun getBatchSize() = 10
        override fun send(events: List<JsonObject2>, callback: ApiClient.UploadCallback) {
            batches.add(events.toList())
            answer(callback)
        }
    }

    private val tracker = EventTracker2.Builder(context, false).setInterval(0, TimeUnit.MINUTES).addAdapter(adapter).build()

    @Before
    fun clear() {
        store.remove("sdk")
        DeviceController.sinks.clear()
    }

    @After
    fun tearDown() = DeviceController.sinks.clear()

    private fun awaitIdle(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun trackedEventIsStoredThenUploadedAndRemoved() {
        val endpoint = Endpoint { it.onSuccess(ResponseHandler.SuccessResponse()) }
        DeviceController.sinks.add(endpoint)

        ActivityEventReporter.FACTORY.create(tracker).onFinished("FeatureNotFound")

        awaitIdle { endpoint.batches.isNotEmpty() && store.load("sdk") == null }
        val event = endpoint.batches.single().single()
        assertEquals("Payments", event.getString("category"))
        assertEquals("FinishedActivity", event.getString("action"))
        assertEquals("FeatureNotFound", event.getJSONObject("payload").getString("failureReason"))
        assertNull(store.load("sdk"))
    }

    @Test
    fun failedUploadsAreRetriedFourTimesThenKept() {
        val endpoint = Endpoint { it.onFailure(IOException("offline")) }
        DeviceController.sinks.add(endpoint)

        tracker.track(EventRecord("Payments", "SDK", "TorlatroActivity", "FinishedActivity", JsonObject2()))

        awaitIdle { endpoint.batches.size >= 4 }
        assertEquals(4, endpoint.batches.size)
        assertNotNull(store.load("sdk"))
    }

    @Test
    fun rejectedBatchIsDroppedOnTheLastAttempt() {
        val rejected = object : ApiClient.UploadResult {
            override fun getBody(): String? = null
            override fun getCode() = 400
            override fun getMessage() = "Bad Request"
            override fun invalidate() = Unit
            override fun isSuccessful() = false
        }
        val endpoint = Endpoint { it.onSuccess(rejected) }
        DeviceController.sinks.add(endpoint)

        tracker.track(EventRecord("Payments", "SDK", "TorlatroActivity", "FinishedActivity", JsonObject2()))

        awaitIdle { endpoint.batches.size >= 4 && store.load("sdk") == null }
        assertEquals(4, endpoint.batches.size)
        assertNull(store.load("sdk"))
    }

    @Test
    fun storeKeepsOnlyTheNewestEventsUpToTheLimit() {
        repeat(3) { store.save("sdk", JsonObject2().put("n", it), 2) }
        assertEquals(listOf(1, 2), store.load("sdk")!!.second.map { it.getInt("n") })
    }
}
