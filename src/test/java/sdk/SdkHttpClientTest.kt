package sdk

import analytics.dispatch.HerdAttemptReport
import app.http2.ApiClient
import app.http2.MemoryCookiesStorage
import com.sun.net.httpserver.HttpServer
import http.HttpMethod
import http.HttpUrl
import http.Request
import http.createHttpClient
import json.JsonObject2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SdkHttpClientTest {
    private val seen = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            seen += "${ex.requestMethod} ${ex.requestURI.path} ${ex.requestHeaders.getFirst("Content-Type")} " +
                "auth=${ex.requestHeaders.getFirst("Authorization")} cookie=${ex.requestHeaders.getFirst("Cookie")} $body"
            val (code, reply) = when {
                ex.requestURI.path == "/secure" && ex.requestHeaders.getFirst("Authorization") == null -> 401 to "no token"
                ex.requestURI.path == "/broken" -> 500 to "down"
                else -> 200 to """{"ok":true}"""
            }
            if (code == 200) ex.responseHeaders.add("Set-Cookie", "sid=abc")
            val bytes = reply.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://localhost:${server.address.port}"

    @After fun stop() = server.stop(0)

    private fun send(url: String): ApiClient.UploadResult {
        val results = LinkedBlockingQueue<Any>()
        val sink = HerdAttemptReport(createHttpClient { setCookiesStorage(MemoryCookiesStorage()) }) { url }
        sink.send(listOf(JsonObject2("""{"event":"attempt"}""")), object : ApiClient.UploadCallback {
            override fun onFailure(exception: IOException) { results += exception }
            override fun onSuccess(result: ApiClient.UploadResult) { results += result }
        })
        return results.poll(10, TimeUnit.SECONDS) as ApiClient.UploadResult
    }

    @Test
    fun analyticsReportIsPostedAsJsonAndTheReplyComesBack() {
        val ok = send("$base/attemptreport")
        assertTrue(ok.isSuccessful)
        assertEquals("""{"ok":true}""", ok.body)
        assertTrue(seen[0], seen[0].startsWith("POST /attemptreport application/json"))
        assertTrue(seen[0], seen[0].endsWith("""{"event":"attempt"}"""))

        // A server error is no success: the body stays empty and the error text is the message.
        val failed = send("$base/broken")
        assertFalse(failed.isSuccessful)
        assertEquals(500, failed.code)
        assertEquals(null, failed.body)
        assertEquals("down", failed.message)
    }

    @Test
    fun unauthorizedIsRetriedThroughTheAuthenticatorAndCookiesAreSentBack() {
        val client = createHttpClient {
            setCookiesStorage(MemoryCookiesStorage())
            authenticator { response ->
                if (response.request.headers.containsKey("Authorization")) null
                else Request.Builder(response.request).header("Authorization", "Bearer t").build()
            }
        }
        val first = client.executeRequest(Request.Builder().url(HttpUrl.parse("$base/secure")).method(HttpMethod.GET).build())
        assertEquals(200, first.code)
        assertEquals(401, first.priorResponse?.code)
        assertTrue(seen[1], seen[1].contains("auth=Bearer t"))

        client.executeRequest(Request.Builder().url(HttpUrl.parse("$base/next")).build())
        assertTrue(seen[2], seen[2].contains("sid=\"abc\""))
    }
}
