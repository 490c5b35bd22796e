package sdk

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.ui.TorlatroActivity
import com.torlatro.sdk.ui.TorlatroResult
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import json.JsonObject2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** S6 from the SDK's screen host: CardReaderAction.Refund -> RefundFragment -> RefundStore -> the card-payment backend (stand-in). */
@RunWith(RobolectricTestRunner::class)
class Paycore2RefundHostTest {
    private val seen = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            seen += "${ex.requestMethod} ${ex.requestURI.path} $body"
            val (code, reply) = when (ex.requestURI.path) {
                "/resources/payment/card" -> 200 to """{"amount":2500,"cardPaymentUUID":"pay-1","date":"2026-12-16T10:00:00.000+0000","cardType":"VISA","panLastDigits":"4242"}"""
                "/resources/payment/card/refundable/pay-1" -> 200 to "{}"
                "/refund" -> 200 to """{"AMOUNT":-1000,"CARD_PAYMENT_UUID":"pay-1","CARD_TYPE":"VISA"}"""
                else -> 404 to "{}"
            }
            val bytes = reply.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @After fun stop() = server.stop(0)

    @Test
    fun aCardPaymentIsRefundedThroughTheRefundScreen() {
        CardReaderFeatureStandIn.backend = "http://localhost:${server.address.port}/"
        CardReaderFeatureStandIn.start()
        val action = CardReaderAction.Refund(TransactionReference.a_2("refund-1").a(), 1000, "ride-9", "R-9", null)
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), TorlatroActivity::class.java)
            .putExtra("TorlatroSDKActivity::Action", action)
        val activity = Robolectric.buildActivity(TorlatroActivity::class.java, intent).setup().get()
        var confirmed = false
        val deadline = System.currentTimeMillis() + 20000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            activity.findViewById<android.view.View>(cardreader.feature.ViewIds.confirm_refund_button)
                ?.takeIf { !confirmed && it.isEnabled }?.let {
                    confirmed = true
                    it.performClick()
                }
            Thread.sleep(20)
        }
        assertTrue("the host did not finish: $seen", activity.isFinishing)
        val result = shadowOf(activity).resultIntent?.getParcelableExtra<TorlatroResult>("TorlatroSDKActivity::Result")
        assertTrue("$result", result is TorlatroResult.Completed<*>)
        val refund = seen.single { it.startsWith("POST /refund") }
        val request = JsonObject2(refund.removePrefix("POST /refund "))
        assertEquals(1000L, request.getLong("REFUND_AMOUNT"))
        assertEquals("pay-1", request.getString("CARD_PAYMENT_UUID"))
    }
}
