package sdk

import app.cardpayment.CardEntryMode
import app.cardpayment.CardRecordGroups
import app.cardpayment.Label
import app.cardpayment.PaymentContext
import app.cardpayment.PaymentTransaction
import app.cardpayment.StandardPaymentTransaction
import app.cardpayment.TransactionOutcome
import app.cardpayment.TransactionRequest
import app.connection.DeviceConfig
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import app.http.NetworkClientFactory
import app.http.Result2
import app.http2.ApiClient
import app.observable.MutableValue
import app.observable.Observable
import app.sdk.info.AppInfo
import app.sdk.info.BluetoothConfig
import app.thread.Dispatcher
import card.reader.CardEntryMethod
import card.reader.CardReaderInfo
import card.reader.Flags
import card.reader.ReaderEvent
import card.reader.ReaderSession
import card.reader.ReaderSoftwareInfo
import card.reader.Result2 as ReaderResult2
import card.reader.ReaderState
import card.reader.ReaderStateListener
import card.reader.Translations
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.GratuityEffect
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.PaymentAction
import com.torlatro.sdk.feature.cardreader.payment.PaymentError
import com.torlatro.sdk.feature.cardreader.payment.PaymentState
import com.torlatro.sdk.feature.cardreader.payment.ReaderCommandFactory
import com.torlatro.sdk.feature.cardreader.payment.ReaderStatus
import com.torlatro.sdk.feature.cardreader.payment.SignaturePaymentState
import com.torlatro.sdk.feature.cardreader.payment.SignatureRegistry
import com.torlatro.sdk.feature.cardreader.payment.ThankYouEffect
import com.torlatro.sdk.feature.cardreader.payment.ThankYouReaderManager
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import gratuity.AmountTiming
import java.io.File
import java.io.IOException
import java.util.Currency
import java.util.UUID
import java.util.concurrent.TimeUnit
import json.JsonObject2
import kotlin.Triple
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tipping.PaymentConfig

/** The payment's reader handlers (S3): thank-you and completion, the signature upload, how a tip is collected. */
@RunWith(RobolectricTestRunner::class)
class Paycore2HandlersTest {

    /** Runs posted work at once and keeps scheduled work until [runScheduled]; cancel drops a tag. */
    private class ManualDispatcher : Dispatcher {
        val scheduled = linkedMapOf<String, MutableList<() -> Unit>>()
        override fun post(task: () -> Unit) = task()
        override fun dispatch(task: () -> Unit) = task()
        override fun schedule(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) {
            scheduled.getOrPut(tag) { mutableListOf() }.add(task)
        }
        override fun cancel(tag: String) {
            scheduled.remove(tag)
        }
        fun runScheduled() = scheduled.values.flatten().also { scheduled.clear() }.forEach { it() }
    }

    private class Reader : ReaderStateListener {
        val machineState: MutableValue<ReaderState> = MutableValue.create(object : ReaderState {})
        val events = mutableListOf<ReaderEvent>()
        override fun onEvent(event: ReaderEvent): Boolean = events.add(event)
        override fun getState(): Observable<ReaderState> = machineState
        fun enter(state: ReaderState) = machineState.update { state }
    }

    private val texts = object : Translations {
        override fun translate(scope: Translations.TranslationScope, key: String, vararg args: Any) = key
        override fun translateById(scope: Translations.TranslationScope, id: Int, vararg args: Any) = "text-$id"
    }
    private val dispatcher = ManualDispatcher()
    private val readerCard = CardReaderInfo(ReaderModel.DatecsV1, "v1", ReaderColor.Unknown, "S1", Flags(true, true, false, false, false), ReaderSoftwareInfo(10102, "1.1.2", "fw"))
    private val readerSession = DeviceConfig(CardEntryMethod.Unknown, ReaderResult2.Absent, null)
    private val readerConfig = ConfigEntry(0, "1.0", "fw", PinBypassSupport.values()[0], SoftwareUpdateState.values()[0], emptyMap())

    private fun transaction(status: ReaderStatus, tipping: PaymentConfig.TippingSettings? = null): PaymentTransaction =
        StandardPaymentTransaction(UUID.randomUUID(), 2500L, Currency.getInstance("SEK"), TransactionReference.Builder("ref-1").build(),
            PaymentConfig(Currency.getInstance("SEK"), emptyList(), false, null, tipping), status)

    private open inner class Step(private val tx: PaymentTransaction) : PaymentState {
        override val transaction: PaymentTransaction = tx
        override val card: CardReaderInfo = readerCard
        override val session: ReaderSession = readerSession
        override val result: ConfigEntry = readerConfig
    }

    @Test
    fun aFinishedPaymentThanksTheCardholderAndCompletesUnlessTheReaderGoesBackToWork() {
        val reader = Reader()
        ThankYouReaderManager(texts, dispatcher).onReaderConnected("r1", ReaderModel.DatecsV1, reader)
        val tx = transaction(ReaderStatus.Connected)

        reader.enter(object : Step(tx), PaymentState.Ended {})
        val thanks = reader.events.single() as ThankYouEffect.ShowThankYou
        assertEquals(tx.id, thanks.transactionId)

        reader.enter(object : Step(tx), app.cardpayment.PaymentEvent {})
        reader.enter(object : ReaderState.Processing {})
        dispatcher.runScheduled()
        assertEquals("a reader back in Processing cancels the completion", 1, reader.events.size)

        reader.enter(object : Step(tx), app.cardpayment.PaymentEvent {})
        dispatcher.runScheduled()
        assertEquals(tx.id, (reader.events.last() as PaymentAction.TransactionCompleted).id)
    }

    @Test
    fun aCapturedSignatureIsUploadedAndTheBackendsPaymentUuidIsAppliedToTheRequest() {
        val sent = mutableListOf<Pair<String, String>>()
        var reply = "{\"status\":200,\"payload\":{\"CARD_PAYMENT_UUID\":\"pay-7\"}}"
        val backend = object : ApiClient {
            override fun getCookies(url: String) = emptyList<okhttp3.Cookie>()
            override fun getBaseUrl() = "http://localhost/"
            override fun sendRequest(url: String, params: Map<String, String>, callback: ApiClient.UploadCallback) = throw UnsupportedOperationException()
            override fun upload(url: String, name: String, file: File, fileName: String, contentType: String, callback: ApiClient.UploadCallback) = throw UnsupportedOperationException()
            override fun sendForm(url: String, body: String, callback: ApiClient.UploadCallback) {
                sent.add(url to body)
                callback.onSuccess(object : ApiClient.UploadResult {
                    override fun getBody() = reply
                    override fun getCode() = 200
                    override fun getMessage() = "OK"
                    override fun invalidate() {}
                    override fun isSuccessful() = true
                })
            }
        }
        var network: Result2 = Result2.Idle
        val reader = Reader()
        SignatureRegistry(networkState { network }, appInfo, BluetoothConfig, noLocation, texts, dispatcher)
            .onReaderConnected("r1", ReaderModel.DatecsV1, reader)
        val tx = transaction(ReaderStatus.Connected)
        val request = TransactionRequest("READY", "APPROVED", 2500L, false)
        val context = PaymentContext.create("ctx", emptyList(), CardEntryMode.Chip, backend)
        open class Signing : Step(tx), SignaturePaymentState {
            override fun getLabel() = Label("sign")
            override fun getRequest() = request
            override val transactionConfig = context
        }
        fun captured() = object : Signing(), SignaturePaymentState.Captured {
            override fun getSignature() = CardRecordGroups(listOf(listOf(Triple(1, 2, 3L), Triple(4, 5, 6L))))
            override fun isSignatureRequired() = true
        }

        reader.enter(captured())
        assertEquals("datecs/signature", sent.single().first)
        val body = JsonObject2(sent.single().second)
        assertEquals("[[[1,2,3],[4,5,6]]]", body.get("SIGNATURE_POINTS").toString())
        assertEquals(tx.id.toString(), body.getJsonObject("REFERENCES").getString("localUUID"))
        val updated = reader.events.single() as PaymentAction.ReaderUpdated
        assertEquals(tx.id, updated.id)
        assertEquals("pay-7", updated.status.orderRef)
        assertEquals(request.owner, updated.status.owner)

        reply = "{\"status\":503}"
        reader.enter(captured())
        assertTrue((reader.events.last() as TransactionOutcome).result is PaymentError.BackendError)

        network = Result2.Done
        reader.enter(captured())
        assertEquals("offline: nothing is sent", 2, sent.size)
        assertTrue((reader.events.last() as TransactionOutcome).result is PaymentError.NetworkError)

        reader.enter(object : Signing(), SignaturePaymentState.Skipped {})
        assertTrue((reader.events.last() as TransactionOutcome).result is PaymentError.SignatureCanceledError)

        reader.enter(object : Signing(), SignaturePaymentState.Pending {})
        dispatcher.runScheduled()
        assertTrue((reader.events.last() as TransactionOutcome).result is PaymentError.SignatureTimeoutError)
    }

    @Test
    fun aTipIsSkippedOffTheReaderAndRefusedOnOutdatedReaderSoftware() {
        val reader = Reader()
        GratuityManager(ReaderCommandFactory.factory.create(), texts, dispatcher).onReaderConnected("r1", ReaderModel.DatecsV1, reader)
        fun configured(tx: PaymentTransaction) = object : Step(tx), PaymentState.Initial {}

        val searching = transaction(ReaderStatus.Searching)
        reader.enter(configured(searching))
        assertEquals(searching, (reader.events.last() as GratuityEffect.SetGratuityValue).transaction)

        // the reader (active: asks on its keypad) runs 1.1.2; the account's tipping needs 1.2.0
        val settings = PaymentConfig.TippingSettings(AmountTiming.CustomTipSelection, listOf(AmountTiming.CustomTipSelection),
            true, true, false, false, "1.2.0", 25, false)
        val connected = transaction(ReaderStatus.Connected, settings)
        reader.enter(configured(connected))
        val failed = reader.events.last() as GratuityEffect.GratuityFailed
        assertEquals(connected.id, failed.transactionId)
        assertTrue(failed.reason is PaymentError.OutdatedSoftwareError)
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
    private val noLocation = object : LocationInfo {
        override val location = null
    }
    private val noBackend = object : ApiClient {
        override fun getCookies(url: String) = emptyList<okhttp3.Cookie>()
        override fun getBaseUrl() = "http://localhost/"
        override fun sendForm(url: String, body: String, callback: ApiClient.UploadCallback) = throw IOException("no backend")
        override fun sendRequest(url: String, params: Map<String, String>, callback: ApiClient.UploadCallback) = throw UnsupportedOperationException()
        override fun upload(url: String, name: String, file: File, fileName: String, contentType: String, callback: ApiClient.UploadCallback) = throw UnsupportedOperationException()
    }

    private fun networkState(state: () -> Result2) = object : NetworkClientFactory {
        override fun currentState() = state()
        override fun createBuilder() = throw UnsupportedOperationException()
        override fun stateFlow() = throw UnsupportedOperationException()
        override fun getClientConfig() = throw UnsupportedOperationException()
        override fun createNetworkClient(
            apiConfig: app.http2.ApiConfig, paymentAction: app.http2.PaymentAction, headers: List<Pair<String, String>>,
            host: String?, connectTimeout: Long, readTimeout: Long, writeTimeout: Long, callTimeout: Long?,
        ) = throw UnsupportedOperationException()
    }
}
