package gardaria.quanetro

import app.logging.LoggerFactory2
import app.logging.TagLogger
import com.sun.net.httpserver.HttpServer
import gardaria.messages.CrcCalculatorFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL

/** The rules a shift upload rests on (the upload itself: TaximeterGardariaStartTest, from the app's start). */
class TaximeterShiftUploadTest {
    @Test
    fun meterTypeCodesAndRecordCrc() {
        assertEquals(MeterType.SVM05, MeterType.fromType("unknown"))
        // CRC-16/CCITT-FALSE check value
        assertEquals(0x29B1L, CrcCalculatorFactory.create().calculate("123456789".toByteArray(), 0, 9))
    }

    /** An error status without a body (a proxy's 502) comes back as a response with that status. */
    @Test
    fun anErrorWithNoBodyIsAResponseWithItsStatus() {
        LoggerFactory2.logger = object : TagLogger {    // the host's logger, as QuanetroCore.init sets it
            override fun log(level: TagLogger.Level, tag: String, message: String) = println("$tag: $message")
        }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/v1/shift") { it.sendResponseHeaders(502, -1); it.close() }
        server.start()
        val url = URL("http://127.0.0.1:${server.address.port}/api/v1/shift")
        val response = runBlocking { GardariaHttpClient().post(url, mapOf("x-api-key" to "key"), "{}") }
        server.stop(0)
        assertEquals(502, response.statusCode)
        assertEquals("", response.text)
    }
}
