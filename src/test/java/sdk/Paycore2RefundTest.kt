package sdk

import app.http.NetworkClientFactory
import app.http.Result2
import app.http2.ApiClient2
import app.http2.AuthToken
import app.http2.ResultCache
import app.sdk.info.AppInfo
import auth.UserConfigStore
import card.reader.Translations
import com.sun.net.httpserver.HttpServer
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundInfo
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundStore
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import http.createHttpClient
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import json.JsonObject2
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import qrc.merchant

/** Refund of a card payment (S6): the payment is looked up and checked, then refunded on the card-payment backend (a stand-in on localhost). */
@RunWith(RobolectricTestRunner::class)
class Paycore2RefundTest {
    private val seen = CopyOnWriteArrayList<String>()
    private var refundReply = 200 to """{"AMOUNT":-1000,"CARD_PAYMENT_UUID":"pay-1","CARD_TYPE":"VISA"}"""
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            seen += "${ex.requestMethod} ${ex.requestURI.path} $body"
            val (code, reply) = when (ex.requestURI.path) {
                "/resources/payment/card" -> 200 to """{"amount":2500,"cardPaymentUUID":"pay-1","date":"2026-12-16T10:00:00.000+0000","cardType":"VISA","panLastDigits":"4242"}"""
                "/resources/payment/card/refundable/pay-1" -> 200 to "{}"
                "/refund" -> refundReply
                else -> 404 to "{}"
            }
            val bytes = reply.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://localhost:${server.address.port}/"

    @After fun stop() = server.stop(0)

    /** The SDK's network: every client posts to the stand-in backend. */
    private val network = object : NetworkClientFactory {
        override fun createBuilder() = OkHttpClient.Builder()
        override fun currentState() = Result2.Idle
        override fun stateFlow() = MutableStateFlow<Result2>(Result2.Idle)
        override fun getClientConfig() = OkHttpClient()
        override fun createNetworkClient(a: app.http2.ApiConfig?, p: app.http2.PaymentAction?, h: MutableList<kotlin.Pair<String, String>>?, host: String?, c: Long, r: Long, w: Long, call: Long?) =
            ApiClient2(object : AuthToken {
                override fun invalidate() {}
                override fun signUrl(url: String) = base + url
            }, createHttpClient { setCookiesStorage(ResultCache()) }, okhttp3.CookieJar.NO_COOKIES, base)
        override fun start() = Unit
        override fun stop() = Unit
    }
    private val account = object : UserConfigStore {
        val config = UserConfig(merchant(), TransactionConfig(mapOf(CurrencyId.USD to emptyMap()), 0, emptySet()))
        override fun getCachedUserConfig() = app.observable.MutableValue.create<UserConfig?>(config)
        override fun fetchUserConfig() = Result.success(config)
        override fun getUserConfigAsync(callback: (Result<UserConfig>) -> Unit) = callback(fetchUserConfig())
    }
    private val texts = object : Translations {
        override fun translate(scope: Translations.TranslationScope, key: String, vararg args: Any) = key
        override fun translateById(scope: Translations.TranslationScope, id: Int, vararg args: Any) = "text-$id"
    }
    private val appInfo = object : AppInfo {
        override val appId = "driver"
        override fun appKey() = "key"
        override fun userAgent() = "agent"
        override fun appVersion() = "1.0"
        override fun locale() = "en"
        override fun sdkVersion() = "2.4.1"
        override fun versionCode() = 1
    }
    private val store = RefundStore.create(account, network, appInfo, object : LocationInfo { override val location = null }, texts)

    private fun retrieve(reference: String): Any {
        val results = LinkedBlockingQueue<Any>()
        store.retrieveCardPayment(reference, object : RefundStore.RefundCallback<CardPaymentPayload, RetrieveCardPaymentFailureReason> {
            override fun onSuccess(payload: CardPaymentPayload) { results += payload }
            override fun onFailure(reason: RetrieveCardPaymentFailureReason) { results += reason }
        })
        return results.poll(30, TimeUnit.SECONDS)!!
    }

    private val now = object : app.thread.Dispatcher {
        override fun post(task: () -> Unit) = task()
        override fun dispatch(task: () -> Unit) = task()
        override fun schedule(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) = task()
        override fun cancel(tag: String) {}
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> current(observable: app.observable.Observable<T>): T {
        var seenValue: Any? = null
        val observer = app.observable.Observer<T> { seenValue = it }
        observable.addObserverWithContext(observer, now)
        observable.removeObserver(observer)
        return seenValue as T
    }

    /** Schedules the refund, confirms it when it asks to, and returns its end state once the store has moved it to pending. */
    private fun refund(payment: CardPaymentPayload, amount: Long): RefundProcess.RefundState {
        val info = RefundInfo.RefundInfoBuilder(payment).setAmount(amount).setReference(TransactionReference.a_2("refund-1").a()).build()
        store.dispatch(RefundStore.RefundAction.ScheduleRefundAction(info))
        var scheduled: RefundProcess? = null // the store takes the action on its own thread
        await { scheduled = (current(store.state) as? RefundStore.RefundState.HasRefundsState)?.refunds?.firstOrNull { it.id == info.id }; scheduled != null }
        val process = scheduled!!
        await {
            val state = current(process.state)
            if (state is RefundProcess.RefundState.RefundStateWaitingConfirmation) process.send(RefundProcess.RefundEvent.RefundEventConfirm)
            current(store.state).let { it is RefundStore.RefundState.HasRefundsState && it.pendingRefunds.any { p -> p.id == info.id } }
        }
        return current(process.state)
    }

    private fun await(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun aLookedUpCardPaymentIsRefundedAndTheFinishedRefundMovesToPending() {
        val payment = retrieve("ref-9") as CardPaymentPayload
        assertEquals("4242", payment.lastFour)
        assertEquals("VISA", payment.cardScheme)
        assertTrue("the backend found it refundable", payment.isOnline)
        assertTrue(seen[0], seen[0].startsWith("GET /resources/payment/card"))
        assertEquals("GET /resources/payment/card/refundable/pay-1 ", seen[1])

        val done = refund(payment, 1000) as RefundProcess.RefundState.RefundStateCompleted
        assertEquals(done.refundInfo.amount, 1000L)
        val request = JsonObject2(seen[2].removePrefix("POST /refund "))
        assertEquals(1000L, request.getLong("REFUND_AMOUNT"))
        assertEquals("pay-1", request.getString("CARD_PAYMENT_UUID"))
    }

    @Test
    fun refusalsAndLookupFailuresNameTheirReason() {
        assertTrue(retrieve("") is RetrieveCardPaymentFailureReason.NotFound)
        val payment = retrieve("ref-9") as CardPaymentPayload

        refundReply = 400 to """{"errorType":"ALREADY_REFUNDED"}"""
        val refused = refund(payment, 1000) as RefundProcess.RefundState.RefundStateFailed
        assertTrue(refused.failureReason is RefundFailureReason.AlreadyRefunded)

        val offline = CardPaymentPayload(payment, false)
        val notRefundable = refund(offline, 1000) as RefundProcess.RefundState.RefundStateFailed
        assertTrue(notRefundable.failureReason is RefundFailureReason.NotRefundable)
        assertEquals("an offline payment never reaches the backend", 1, seen.count { it.startsWith("POST") })
    }
}
