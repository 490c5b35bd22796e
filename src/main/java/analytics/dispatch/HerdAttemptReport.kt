/*
 * Sends analytics events one at a time as JSON POST requests to an attempt-report endpoint. send
 * takes the single event of each batch, wraps it in a request body and posts it through the HTTP
 * client asynchronously. Success and failure go through an ErrorReporter built around the upload
 * callback. create works out the URL and builds a client that keeps cookies in memory.
 */
package analytics.dispatch

import app.http2.ApiClient
import app.http2.MemoryCookiesStorage
import http.HttpClient
import http.HttpMethod
import http.HttpUrl
import http.MediaType
import http.Request
import http.RequestBody as HttpRequestBody
import http.createHttpClient
import java.io.ByteArrayInputStream
import java.io.InputStream
import json.JsonObject2

class HerdAttemptReport (
    private val client: HttpClient,
    private val url: () -> String
): EventSink {

    override fun getTag(): String =
        "herd"

    override fun getBatchSize(): Int =
        1

    override fun send(aEvent: List<JsonObject2>, onResult: ApiClient.UploadCallback) {
        // With a batch size of 1 the list should hold exactly one event; first() throws on an
        // empty list.
        val event = aEvent.first()
        val request = Request.Builder()
            .method(HttpMethod.POST)
            .url(HttpUrl.parse(url()))
            .body(RequestBody(event))
            .build()
        val reporter = ErrorReporter(onResult)
        client.executeRequestAsync(request, reporter::reportResult, reporter::reportError)
    }

    private class RequestBody(private val json: JsonObject2) : HttpRequestBody {

        override val contentType: MediaType = MediaType.json()

        /**
         * Computed once when the body is built, while the stream serializes again on each read, so
         * both match only if the JSON is not changed in between.
         */
        override val contentLength: Long = json.toString().toByteArray(Charsets.UTF_8).size.toLong()

        override val stream: InputStream
            get() {
                // Each read of stream returns a fresh stream over the same bytes, so the body can
                // be read more than once.
                val data = json.toString()
                val bytes = data.toByteArray(Charsets.UTF_8)
                return ByteArrayInputStream(bytes)
            }
    }

    companion object {

        /** [server]: the attempt report's server, asked at each upload (a setting); null: the SDK's own. */
        fun create(aDebugmode: Boolean, server: () -> String? = { null }): EventSink {
            val url = { server()?.let { "$it/attemptreport" } ?: if (aDebugmode) {
                "https://herd.staging.example/attemptreport"
            } else {
                "https://herd.example/attemptreport"
            } }
            // Each created sink gets its own cookie store, kept only in memory.
            val client = createHttpClient {
                setCookiesStorage(MemoryCookiesStorage())
            }
            return HerdAttemptReport(client, url)
        }
    }
}
