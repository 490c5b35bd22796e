package com.fenvevo.merchant

import android.os.Looper
import com.fenvevo.merchant.Models.UserModel
import com.fenvevo.merchant.Models.VatRate
import com.fenvevo.merchant.Models.kcShelf
import com.fenvevo.merchant.Network.json.JsonParsingException
import com.fenvevo.merchant.Network.rpcActions.rpcAction
import com.fenvevo.merchant.Network.rpcActions.rpcActionLog
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateShelf
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateVats
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetShelfDetails
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetVats
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateShelf
import com.fenvevo.merchant.Network.rpcManager
import com.fenvevo.merchant.api.SumUpState
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler
import com.fenvevo.merchant.helpers.RpcEventProgressHelper
import com.fenvevo.readerlib.model.ConnectionMode
import com.fenvevo.readerlib.model.ReaderType
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicator
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicatorEvent
import json.JsonObject2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.merchant.MerchantRpcStandIn
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class MerchantRpcClientTest {

    private lateinit var server: MerchantRpcStandIn
    private lateinit var user: UserModel

    @Before
    fun setUp() {
        server = MerchantRpcStandIn()
        SumUpState.init(RuntimeEnvironment.getApplication())
        CoreState.setApiBaseUrl(server.baseUrl())
        user = CoreState.Instance().get(UserModel::class.java)
        server.addMerchant("merchant@example.com", "secret")
        assertTrue(signIn("merchant@example.com", "secret").isFinishing)
    }

    @After
    fun tearDown() {
        rpcManager.reset()
        CoreState.reset()
        server.close()
    }

    private fun <E : rpcEvent> send(action: rpcAction): E {
        var received: E? = null
        rpcManager.Instance().postAction(action, RpcEventProgressHelper.Listener<E> { received = it })
        val deadline = System.currentTimeMillis() + 10_000
        while (received == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return received ?: throw AssertionError("no event for ${action.method}")
    }

    @Test
    fun logActionReachesTheServerAndItsEventComesBack() {
        val event: rpcEvent = send(rpcActionLog("reader connected"))
        assertFalse(event.printableErrorMessage, event.isError)
        val log = server.logs().single()
        assertEquals("reader connected", log.getString("message"))
        assertEquals("info", log.getString("log_level"))
        assertEquals(user.accessToken, log.getString("accesstoken"))
    }

    @Test
    fun qualityIndicatorsRecordedDuringASetupAreLoggedWithTheirTotals() {
        CoreState.setReader(ReaderType.PINPLUS_AIR, ConnectionMode.CABLE)
        val handler = CoreState.Instance().get(ReaderQualityIndicatorEventHandler::class.java)
        handler.start()
        CoreState.getBus().post(ReaderQualityIndicatorEvent(ReaderQualityIndicator(1, 10, 100, 0, 0, 0, 20, 0)))
        CoreState.getBus().post(ReaderQualityIndicatorEvent(ReaderQualityIndicator(1, 12, 150, 1, 0, 1, 30, 1)))
        handler.finishAndSend(ReaderQualityIndicatorEventHandler.IDENTIFIER_PIN_PLUS_SETUP + "1")
        val deadline = System.currentTimeMillis() + 10_000
        while (server.logs().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        val log = server.logs().single()
        assertEquals("quality_indicator#pinplus#setup#1", log.getString("identifier"))
        val message = log.getJSONObject("message")
        assertEquals(2, message.getJSONArray("events").length())
        assertEquals("usb", message.getString("connection_type"))
        val total = message.getJSONObject("total")
        assertEquals(22, total.getInt("cmd_length"))
        assertEquals(250, total.getInt("duration_ms"))
        assertEquals(1, total.getInt("send_timeouts"))
    }

    @Test
    fun vatRatesAndShelvesComeBackWithServerIds() {
        val vats: rpcEventGetVats = send(rpcActionUpdateVats(listOf(VatRate(null, "standard", BigDecimal("19")))))
        val rate = vats.vatRates.single()
        assertNotNull(rate.id)
        assertEquals(0, BigDecimal("19").compareTo(rate.rate))

        val shelf = kcShelf(JsonObject2().put("name", "Drinks").put("order", 1))
        val updated: rpcEventUpdateShelf = send(rpcActionUpdateShelf(shelf))
        assertTrue(updated.self.id > 0)
        assertEquals("Drinks", updated.self.name)
    }

    @Test
    fun aNewShelfTakesAProductAndGivesItBack() {
        val shelf = kcShelf(JsonObject2().put("name", "Snacks").put("order", 2))
        val crisps = com.fenvevo.merchant.Models.kcProduct(JsonObject2().put("id", 7).put("name", "Crisps"))
        shelf.addProduct(crisps)
        assertEquals(listOf(7), shelf.productIds)
        assertTrue(shelf.removeProduct(crisps))
        assertEquals(emptyList<Int>(), shelf.productIds)
    }

    @Test
    fun theSignInScreenRefusesAWrongPasswordAndKeepsTheTokenItGot() {
        val token = user.accessToken
        assertNotNull(token)
        val refused = signIn("merchant@example.com", "wrong")
        assertFalse(refused.isFinishing)
        assertEquals("Wrong username or password", refused.findViewById<android.widget.TextView>(R.id.login_status).text.toString())
        assertEquals(token, user.accessToken)
    }

    @Test
    fun rejectedAccessTokenIsDroppedAndReportedAsAnError() {
        user.accessToken = "expired"
        val event: rpcEvent = send(rpcActionLog("ignored"))
        assertTrue(event.isError)
        assertEquals(1, event.errorCode)
        assertNull(user.accessToken)
        assertTrue(server.logs().isEmpty())
    }

    @Test
    fun unreachableServerGivesAnIoErrorEvent() {
        server.close()
        val event: rpcEvent = send(rpcActionLog("lost"))
        assertTrue(event.isError)
        assertTrue(event.isIOError)
        val vats: rpcEventGetVats = send(rpcActionUpdateVats(emptyList()))
        assertThrows(JsonParsingException::class.java) { vats.vatRates }
        assertTrue(rpcEventGetShelfDetails(vats.jsonObject()).shelves.isEmpty())
    }
    @Test
    fun readerResponsesAreEncodedAndEmvAnswersMapped() {
        val action = com.fenvevo.merchant.Network.rpcActions.emv.rpcActionReaderResponses("tx1", listOf(
            com.fenvevo.readerlib.model.ReaderResponse(byteArrayOf(0x90.toByte(), 0)),
            com.fenvevo.readerlib.model.ReaderResponse(null, com.fenvevo.readerlib.model.ChipSigReaderError(1))))
        val params = action.jsonObject()
        assertEquals("send_responses", action.method)
        assertEquals("tx1", params.getString("tx_id"))
        val responses = params.getJSONObject("reader").getJSONArray("responses")
        assertEquals("kAA=", responses.getJSONObject(0).getString("response"))
        assertFalse(responses.getJSONObject(1).getBoolean("is_successful"))
        assertEquals(1, responses.getJSONObject(1).getInt("error"))

        val answer = com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse(JsonObject2(
            """{"id":"1","result":{"tx_id":"tx1","action":"continue","screens":[{"type":"signature"}],"reader":{"requests":["AAE=","AAI="]}}}"""))
        assertEquals(listOf("AAE=", "AAI="), answer.readerRequests)
        assertTrue(answer.hasSignatureScreen())
        assertFalse(answer.hasTransactionProgressScreen())
        assertEquals("continue", answer.resultAction)
    }
}
