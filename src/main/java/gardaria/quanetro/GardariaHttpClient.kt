/*
 * Sends HTTP requests through HttpURLConnection and wraps the status, body and headers in a
 * Response. post encodes a string as UTF-8 JSON and hands it to execute. execute sets timeouts and
 * headers, optionally gzips the body, writes it, and reads the reply, unzipping it when the server
 * marks it gzip. It logs both sides before returning. Response works out its text charset from the
 * Content-Type header and falls back to UTF-8.
 */
package gardaria.quanetro

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.logging.LoggerFactory2

/**
 * The default context runs one request at a time, so requests made through one client run one after
 * another.
 */
class GardariaHttpClient(
    private val sendContext: CoroutineContext =
        Dispatchers.IO.limitedParallelism(1) +
            CoroutineName("gardaria-http-client")
) {
    class Response(val statusCode: Int, private val content: ByteArray, private val headers: Map<String, List<String>>) {
        val charset: Charset?
            get() {
                // For "application/json; charset=ISO-8859-1", splitting on ";" and keeping the
                // last part that starts with charset= yields ISO-8859-1. An unsupported name gives
                // null.
                val charsetName = contentType.split(";").findLast { header ->
                    header.trim().startsWith("charset=")
                }?.split("=")?.getOrNull(1)
                return try {
                    charsetName?.let { Charset.forName(it) }
                } catch (ignored: UnsupportedCharsetException) {
                    null
                }
            }

        val text: String
            get() = String(content, charset ?: Charsets.UTF_8)

        /**
         * A missing header gives an empty string, so charset is then null and text uses UTF-8.
         */
        val contentType: String
            get() = headers["Content-Type"]?.firstOrNull() ?: ""
    }

    companion object {}

    suspend fun post(
        url: URL, headers: Map<String, String>, data: String, gzip: Boolean = true
    ): Response {
        return execute(
            url = url, method = "POST", headers = headers, data = data.toByteArray(),
            gzip = gzip, charset = Charsets.UTF_8, contentType = "application/json"
        )
    }

    suspend fun execute(
        url: URL, method: String, headers: Map<String, String>,
        charset: Charset, contentType: String, data: ByteArray, gzip: Boolean
    ): Response {
        return withContext(sendContext) {
            LoggerFactory2.logger.log("GardariaHTTPClient", "Request - $url")
            val request = url.openConnection() as HttpURLConnection

            // Each read and the connect may wait up to 5000 ms before timing out.
            request.readTimeout = 5000 //milliseconds
            request.connectTimeout = 5000 //milliseconds

            request.requestMethod = method

            // An empty body is never compressed, and Content-Length below counts the bytes
            // actually sent, not the original data.
            val body = if (gzip && data.isNotEmpty()) gzipped(data) else data

            request.setRequestProperty(
                "Content-Type", "${contentType}; charset=${charset.displayName().lowercase(Locale.US)}"
            )
            request.setRequestProperty(
                "Content-Length", body.size.toString()
            )

            if(gzip) {
                // Accept-Encoding lets the server gzip its reply, which the read step detects
                // through contentEncoding.
                request.setRequestProperty("Accept-Encoding", "gzip")
                request.setRequestProperty("Content-Encoding", "gzip")
            }

            // Caller headers are set last, so they replace any same-named header set above, such
            // as Content-Type.
            headers.onEach { header ->
                request.setRequestProperty(header.key, header.value)
            }

            LoggerFactory2.logger.log(
                "GardariaHTTPClient",
                "Headers = ${request.requestProperties.entries.joinToString { "${it.key}: ${it.value}" }}"
            )
            // Logs the uncompressed data, not the possibly gzipped body.
            LoggerFactory2.logger.log("GardariaHTTPClient", "Data = ${String(data, Charsets.UTF_8)}")

            request.useCaches = false
            request.instanceFollowRedirects = true

            // The output stream is opened only for non-empty data; otherwise no body is written.
            if (data.isNotEmpty()) {
                request.doOutput = true
                request.outputStream.use {
                    (it as? BufferedOutputStream ?: BufferedOutputStream(it)).use { writer ->
                        writer.write(body)
                        writer.flush()
                    }
                }
            }

            // Reading responseCode sends the request and reads the status line. An IOException
            // there, such as a timeout, is passed to QuanetroException.ParseException2 and thrown.
            val statusCode = try {
                request.responseCode
            } catch (ex: IOException) {
                throw QuanetroException.ParseException2(ex)
            }

            // For status 400 or above the body comes from errorStream, because inputStream throws
            // for those codes. A reply without a body has no errorStream and gives an empty body.
            val content = (if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                request.errorStream
            } else {
                request.inputStream
            })?.use {
                // Only a reply whose Content-Encoding is exactly gzip is unzipped; any other is
                // read as is.
                if (request.contentEncoding != "gzip") {
                    return@use it.readAll()
                }

                GZIPInputStream(it).use { stream ->
                    stream.readAll()
                }
            }?.toByteArray() ?: ByteArray(0)

            LoggerFactory2.logger.log("GardariaHTTPClient", "Response - $method $url")
            LoggerFactory2.logger.log(
                "GardariaHTTPClient",
                "Headers = ${request.headerFields.entries.joinToString { "${it.key}: ${it.value}" }}"
            )
            LoggerFactory2.logger.log("GardariaHTTPClient", "Data = ${content.toString(Charsets.UTF_8)}")

            // The header map is handed over as the connection returns it.
            Response(statusCode, content, request.headerFields)
        }
    }

    private fun gzipped(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // Closing the gzip stream through use writes its trailer before the bytes are taken.
        GZIPOutputStream(out).use { it.write(data) }
        return out.toByteArray()
    }

    /**
     * Reads 8 KiB chunks until read returns -1. A zero-byte read adds nothing and the loop goes
     * on.
     */
    private fun InputStream.readAll(): List<Byte> {
        val buffer = mutableListOf<Byte>()
        val data = ByteArray(8 * 1024)
        var cnt: Int
        do {
            cnt = read(data)
            if (cnt > 0) {
                // take(cnt) keeps only the bytes filled by this read, because the array still
                // holds bytes left over from earlier reads.
                data.take(cnt).let {
                    buffer.addAll(it)
                }
            }
        } while (0 <= cnt)

        return buffer
    }
}
