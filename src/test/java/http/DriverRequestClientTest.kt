package http

import android.os.Looper
import json.JsonObject2
import net.ApiContext
import net.ResponseCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.dispatch.DispatchServerStandIn

/**
 * The dispatch client base against the stand-in dispatch server: the session cookie set at login
 * goes with later requests, a reply's retcode and a 401 reach ResponseCallback.onError as status
 * bits, and the status onError leaves is told to the ApiContext.
 */
@RunWith(RobolectricTestRunner::class)
class DriverRequestClientTest {
    private lateinit var server: DispatchServerStandIn
    private val contextStatus = mutableListOf<String>()
    private val results = mutableListOf<String>()

    private val context = object : ApiContext {
        override fun onError(statusCode: Int) { contextStatus.add("error $statusCode") }
        override fun onSuccess(statusCode: Int) { contextStatus.add("ok") }
    }

    private val callback = object : ResponseCallback {
        override fun onResponse(requestName: String, tag: Any?, response: JsonObject2) { results.add("$requestName ok") }
        override fun onError(requestName: String, tag: Any?, statusCode: Int): Int {
            results.add("$requestName $statusCode")
            return statusCode
        }
    }

    private lateinit var client: RequestClient

    @Before
    fun setUp() {
        server = DispatchServerStandIn().addAccount("acme", "driver1", "secret").start()
        client = object : RequestClient(context) {
            override fun getUrl() = "http://${server.host}:${server.port}/DispatchApp/user"
        }
    }

    @After
    fun tearDown() = server.stop()

    private fun await(count: Int) {
        val end = System.currentTimeMillis() + 30_000
        while (results.size < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun sessionCookieRetcodeAndNoSession() {
        client.post("ping", JsonObject2(), callback, null)
        await(1)
        client.post("devicelogin", JsonObject2().put("company", "acme").put("user", "driver1").put("pwd", "wrong"), callback, null)
        await(2)
        client.post("devicelogin", JsonObject2().put("company", "acme").put("user", "driver1").put("pwd", "secret"), callback, null)
        await(3)
        client.post("ping", JsonObject2(), callback, null)
        await(4)
        assertEquals(listOf("ping 2", "devicelogin ${DispatchServerStandIn.RETCODE_WRONG_PASSWORD}", "devicelogin ok", "ping ok"), results)
        assertEquals(listOf("error 2", "error ${DispatchServerStandIn.RETCODE_WRONG_PASSWORD}", "ok", "ok"), contextStatus)
        assertTrue(server.requests.contains("/DispatchApp/user/ping"))
    }
}
