package payment.state

import app.cardpayment.CardEntryMode
import app.cardpayment.PaymentContext
import app.cardpayment.StandardPaymentTransaction
import app.cardpayment.TransactionRequest
import app.cardreader.state.DatecsReaderBackend
import app.connection.DeviceConfig
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import app.http2.ApiClient
import app.observable.MutableValue
import app.observable.Observable
import app.payment4.ConnectionController
import app.sdk.info.AppInfo
import app.sdk.info.BluetoothConfig
import app.thread.Dispatcher
import card.reader.CardEntryMethod
import card.reader.CardReaderInfo
import card.reader.Flags
import card.reader.ReaderEvent
import card.reader.ReaderSession
import card.reader.ReaderSoftwareInfo
import card.reader.ReaderStateListener
import card.reader.Result2
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.GratuityFlow
import com.torlatro.sdk.feature.cardreader.payment.PaymentAction as ReaderPaymentAction
import com.torlatro.sdk.feature.cardreader.payment.PaymentReaderRegistry
import com.torlatro.sdk.feature.cardreader.payment.PaymentState
import com.torlatro.sdk.feature.cardreader.payment.ReaderStatus
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.io.File
import java.util.Currency
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import payment.state.ReaderStateMachine.ReaderState
import tipping.PaymentConfig

/** R5: a finished card payment on a Datecs reader is reported to the backend (datecs/finalize). */
@RunWith(RobolectricTestRunner::class)
class Rv2ReaderBackendTest {

    private val now = object : Dispatcher {
        override fun post(task: () -> Unit) = task()
        override fun dispatch(task: () -> Unit) = task()
        override fun schedule(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) = task()
        override fun cancel(tag: String) {}
    }

    private class Reader : ReaderStateListener {
        val machineState: MutableValue<card.reader.ReaderState> = MutableValue.create(ReaderState.Unknown)
        override fun onEvent(event: ReaderEvent) = true
        override fun getState(): Observable<card.reader.ReaderState> = machineState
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

    /** The payment backend: the forms it was sent. */
    private val forms = mutableListOf<Pair<String, String>>()
    private var answer = "{}"
    private val backend = object : ApiClient {
        override fun getCookies(url: String) = listOf(okhttp3.Cookie.Builder().name("RP-SESS").value("sess-1").domain("localhost").build())
        override fun getBaseUrl() = "http://localhost/"
        override fun sendRequest(url: String, params: Map<String, String>, callback: ApiClient.UploadCallback) = throw UnsupportedOperationException()
        override fun upload(url: String, name: String, file: File, fileName: String, contentType: String, callback: ApiClient.UploadCallback) = throw UnsupportedOperationException()
        override fun sendForm(url: String, body: String, callback: ApiClient.UploadCallback) {
            forms.add(url to body)
            callback.onSuccess(object : ApiClient.UploadResult {
                override fun getBody() = answer
                override fun getCode() = 200
                override fun getMessage() = "OK"
                override fun invalidate() {}
                override fun isSuccessful() = true
            })
        }
    }

    private val readerCard = CardReaderInfo(ReaderModel.DatecsV2, "v2", ReaderColor.Unknown, "S2", Flags(true, true, true, false, false), ReaderSoftwareInfo(16842752L, "1.1", "fw"))
    private val tx = StandardPaymentTransaction(UUID.randomUUID(), 2500L, Currency.getInstance("SEK"), TransactionReference.Builder("ref-1").build(),
        PaymentConfig(Currency.getInstance("SEK"), emptyList(), false, null, null), ReaderStatus.Connected)
    private val context = PaymentContext.create("chip", emptyList(), CardEntryMode.Chip, backend)

    /** A payment state of the reader, for this transaction. */
    private open inner class Step : PaymentState {
        override val transaction = tx
        override val card = readerCard
        override val session: ReaderSession = DeviceConfig(CardEntryMethod.CardInserted, Result2.Absent, null)
        override val result = ConfigEntry(0, "1.0", "fw", PinBypassSupport.values()[0], SoftwareUpdateState.values()[0], emptyMap())
    }

    private fun aborted(config: PaymentContext?) = object : Step(), PaymentState.Aborted {
        override val transactionConfig = config
        override fun getReason() = PaymentState.Aborted.Reason { "CARD_REMOVED" }
    }

    private val reader = Reader()
    private val prompts = mutableListOf<GratuityFlow.FlowState>()

    init {
        val flow = object : GratuityFlow {
            override fun onStateChanged(state: GratuityFlow.FlowState) { prompts.add(state) }
            override fun onTransactionUpdate(previous: Transaction.State, current: Transaction.State) {}
        }
        DatecsReaderBackend(appInfo, BluetoothConfig.DEFAULT, object : LocationInfo { override val location = null }, now, flow)
            .onReaderConnected("v2", ReaderModel.DatecsV2, reader)
    }

    @Test
    fun aFinishedPaymentIsFinalizedAtTheBackend() {

        reader.machineState.update {
            object : Step(), PaymentState.Finished {
                override val transactionConfig = context
                override fun isCompleted() = true
            }
        }

        val (endpoint, body) = forms.single()
        assertEquals("datecs/finalize", endpoint)
        val request = JSONObject(body)
        assertEquals("com.zalsavel.reader.datecs.2", request.getString("READER_IDENTIFIER"))
        assertEquals(tx.id.toString(), request.getJSONObject("REFERENCES").getString("localUUID"))
        // only aborts are reported back to the payment flow
        assertTrue(prompts.isEmpty())
    }

    @Test
    fun anAbortIsReversedAtTheBackendOnlyWithAnAuthorizationContext() {
        // aborted before the payment had an authorization context: nothing to reverse
        reader.machineState.update { aborted(null) }
        assertTrue(forms.isEmpty())

        reader.machineState.update { aborted(context) }
        val (endpoint, body) = forms.single()
        assertEquals("datecs/abort", endpoint)
        assertEquals("CARD_REMOVED", JSONObject(body).getString("REVERSAL_REASON"))
        // the backend's answer to an abort goes to the payment flow with the session it opened
        assertEquals(listOf(GratuityFlow.FlowState.Prompt("sess-1", true)), prompts)
    }

    @Test
    fun aV2PaymentApprovedByTheBackendEndsFinishedAndIsFinalized() {
        val step = Step()
        // the V2 reader validated the card's answer; the backend's approval comes back as the payment handlers send it
        val machine = v2Machine(ReaderState.TransactionValidated(readerCard, step.session, step.result, tx, context, null, false))
        DatecsReaderBackend(appInfo, BluetoothConfig.DEFAULT, object : LocationInfo { override val location = null }, now, object : GratuityFlow {
            override fun onStateChanged(state: GratuityFlow.FlowState) {}
            override fun onTransactionUpdate(previous: Transaction.State, current: Transaction.State) {}
        }).onReaderConnected("v2-reader", ReaderModel.DatecsV2, machine)
        var last: card.reader.ReaderState? = null
        machine.getState().addObserverWithContext({ last = it }, now)

        machine.onEvent(ReaderPaymentAction.ReaderUpdated(tx.id, TransactionRequest("APPROVED", "owner", 2500L, false, reference = tx.reference)))

        // the approved payment is the SDK's Finished state, completed (the reader's final answer came before the validation), and is finalized
        val finished = last as PaymentState.Finished
        assertTrue(finished.isCompleted)
        val (endpoint, body) = forms.single()
        assertEquals("datecs/finalize", endpoint)
        assertEquals(tx.id.toString(), JSONObject(body).getJSONObject("REFERENCES").getString("localUUID"))
        // the link drops once approved (the transport's Disconnected, as the machine's reducer takes it): the payment completes on
        // the SDK side with the backend's approval
        val detached = machine.reduce(last!!, PaymentStateMachine2.Action.DisconnectTransport)
        assertEquals("APPROVED", (detached as com.torlatro.sdk.feature.cardreader.payment.PaymentReaderState.Completed).approval?.key)
    }

    @Test
    fun aV2PaymentApprovedOnlineThenCancelledByTheReaderIsReversedWithItsReason() {
        val step = Step()
        val approved = TransactionRequest("APPROVED", "owner", 2500L, false, reference = tx.reference)
        val machine = v2Machine(ReaderState.TransactionAuthFastContactlessApproved(readerCard, step.session, step.result, tx, context, approved, null))
        DatecsReaderBackend(appInfo, BluetoothConfig.DEFAULT, object : LocationInfo { override val location = null }, now, object : GratuityFlow {
            override fun onStateChanged(state: GratuityFlow.FlowState) {}
            override fun onTransactionUpdate(previous: Transaction.State, current: Transaction.State) {}
        }).onReaderConnected("v2-reader", ReaderModel.DatecsV2, machine)
        val texts = object : card.reader.Translations {
            override fun translate(scope: card.reader.Translations.TranslationScope, key: String, vararg args: Any) = key
            override fun translateById(scope: card.reader.Translations.TranslationScope, id: Int, vararg args: Any) = "$id"
        }

        // the backend approved; the reader cancels the payment: the approval is reversed at the backend
        machine.onEvent(app.cardpayment.TransactionResult(tx.id, com.torlatro.sdk.feature.cardreader.payment.PaymentError.CanceledByReaderError(texts)))

        val (endpoint, body) = forms.single()
        assertEquals("datecs/abort", endpoint)
        assertEquals("CanceledByReader", JSONObject(body).getString("REVERSAL_REASON"))
        assertEquals(tx.id.toString(), JSONObject(body).getJSONObject("REFERENCES").getString("localUUID"))
    }

    /** R5 on V2: the payment handlers' cancel step reverses an approval the reader could not take; their decline step ends a declined payment. */
    @Test
    fun anApprovalTheReaderCannotTakeIsReversedAndADeclineEndsWithTheBackendsReason() {
        val step = Step()
        val approved = TransactionRequest("APPROVED", "owner", 2500L, false, reference = tx.reference)
        val failed = v2Machine(ReaderState.TransactionAuthFcDisplayApprovedMessageFailed(readerCard, step.session, step.result, tx, context, approved))
        val flow = object : GratuityFlow {
            override fun onStateChanged(state: GratuityFlow.FlowState) {}
            override fun onTransactionUpdate(previous: Transaction.State, current: Transaction.State) {}
        }
        val texts = object : card.reader.Translations {
            override fun translate(scope: card.reader.Translations.TranslationScope, key: String, vararg args: Any) = key
            override fun translateById(scope: card.reader.Translations.TranslationScope, id: Int, vararg args: Any) = "$id"
        }
        fun <T> none(type: Class<T>) = type.cast(java.lang.reflect.Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, _ -> null })
        fun sessions(shown: card.reader.Translations = texts) = com.torlatro.sdk.feature.cardreader.payment.CardReaderSessions(none(app.http.NetworkClientFactory::class.java), appInfo,
            BluetoothConfig.DEFAULT, object : LocationInfo { override val location = null }, shown, now, none(Observable::class.java) as Observable<com.torlatro.android.entities.UserConfig>,
            flow, com.torlatro.sdk.feature.cardreader.payment.TransactionPolicy.factory.create(), { java.util.Calendar.getInstance() })
        DatecsReaderBackend(appInfo, BluetoothConfig.DEFAULT, object : LocationInfo { override val location = null }, now, flow)
            .onReaderConnected("v2-reader", ReaderModel.DatecsV2, failed)

        // the backend approved, the approval never reached the reader: the handlers abort it and it is reversed at the backend
        sessions().onReaderConnected("v2-reader", ReaderModel.DatecsV2, failed)
        val (endpoint, body) = forms.single()
        assertEquals("datecs/abort", endpoint)
        assertEquals("ReaderDisconnected", JSONObject(body).getString("REVERSAL_REASON"))

        // the reader took the backend's decline: the payment ends declined with the decline's code, its text keys translated (res/xml/reader_translations, loaded in the background)
        val declined = v2Machine(ReaderState.TransactionAuthFastContactlessDeclined(readerCard, step.session, step.result, tx, context, null, null,
            emv.HoldInfo("DECLINED_BY_ISSUER", "51", "declined", "declined_title")))
        val translations = card.reader.Translations.create(org.robolectric.RuntimeEnvironment.getApplication(), none(Observable::class.java) as Observable<com.torlatro.android.entities.UserConfig>)
        val loaded = System.currentTimeMillis() + 30_000
        while (translations.translate(card.reader.Translations.TranslationScope.Device, "declined") == "declined" && System.currentTimeMillis() < loaded) Thread.sleep(20)
        sessions(translations).onReaderConnected("v2-declined", ReaderModel.DatecsV2, declined)
        var last: card.reader.ReaderState? = null
        declined.getState().addObserverWithContext({ last = it }, now)
        val cause = (last as ReaderState.TransactionDeclined).cause as com.torlatro.sdk.feature.cardreader.payment.PaymentError.BackendError
        assertEquals("DECLINED_BY_ISSUER", cause.code)
        assertEquals("Card declined", cause.title())
        assertEquals("The card was declined.", cause.message())
    }

    /** S3/R5 on V2: the approval asks for a signature; the strokes go to datecs/signature, whose answer approves the payment. */
    @Test
    fun aV2PaymentTheBackendWantsSignedIsApprovedOnceTheSignatureIsUploaded() {
        val step = Step()
        val signed = TransactionRequest("ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED", "TRANSACTION_APPROVED", 2500L, true, reference = tx.reference)
        val machine = v2Machine(ReaderState.TransactionAuthFastContactlessApproved(readerCard, step.session, step.result, tx, context, signed, null))
        // the payments scope: the registry's reactions run when drained (its signature timeout never)
        val tasks = ArrayDeque<() -> Unit>()
        val payments = object : Dispatcher {
            override fun post(task: () -> Unit) { tasks.add(task) }
            override fun dispatch(task: () -> Unit) { tasks.add(task) }
            override fun schedule(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) {}
            override fun cancel(tag: String) {}
        }
        val online = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(app.http.NetworkClientFactory::class.java)) { _, _, _ -> app.http.Result2.Idle }
        com.torlatro.sdk.feature.cardreader.payment.SignatureRegistry(online as app.http.NetworkClientFactory, appInfo, BluetoothConfig.DEFAULT, object : LocationInfo { override val location = null }, object : card.reader.Translations {
                override fun translate(scope: card.reader.Translations.TranslationScope, key: String, vararg args: Any) = key
                override fun translateById(scope: card.reader.Translations.TranslationScope, id: Int, vararg args: Any) = "$id"
            }, payments).onReaderConnected("v2-reader", ReaderModel.DatecsV2, machine)
        var last: card.reader.ReaderState? = null
        machine.getState().addObserverWithContext({ last = it }, now)
        answer = "{\"status\":200,\"payload\":{\"CARD_PAYMENT_UUID\":\"pay-9\"}}"

        // the session handler asks for the signature of the approval; the screen's strokes come back and are uploaded
        machine.onEvent(ReaderPaymentAction.PaymentUpdated(tx.id, "Sign here", app.cardpayment.Label("Cab 7"), signed, card.reader.ReaderMessage.PleaseSign))
        assertTrue(last is ReaderState.SignatureCollecting)
        machine.onEvent(ReaderPaymentAction.ReaderFailed(tx.id, app.cardpayment.CardRecordGroups(listOf(listOf(Triple(1, 2, 3L))))))
        while (tasks.isNotEmpty()) tasks.removeFirst()()

        assertEquals("datecs/signature", forms.single().first)
        assertEquals("pay-9", (last as ReaderState.TransactionApproved).approval.orderRef)
    }

    @Test
    fun aV2PaymentWhoseCardIsTakenOutShowsTheThankYou() {
        val step = Step()
        // approved, the card still in the reader: taking it out ends the payment on the reader, the thank-you follows
        val machine = v2Machine(ReaderState.CardPresentStatus(readerCard, step.session, step.result, tx, context))
        val texts = object : card.reader.Translations {
            override fun translate(scope: card.reader.Translations.TranslationScope, key: String, vararg args: Any) = key
            override fun translateById(scope: card.reader.Translations.TranslationScope, id: Int, vararg args: Any) = "thank you"
        }
        // the payments scope: the handler's reactions run when drained
        val tasks = java.util.concurrent.LinkedBlockingQueue<() -> Unit>()
        val scope = object : Dispatcher {
            override fun post(task: () -> Unit) { tasks.add(task) }
            override fun dispatch(task: () -> Unit) { tasks.add(task) }
            override fun schedule(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) { tasks.add(task) }
            override fun cancel(tag: String) {}
        }
        com.torlatro.sdk.feature.cardreader.payment.ThankYouReaderManager(texts, scope).onReaderConnected("v2-reader", ReaderModel.DatecsV2, machine)
        var last: card.reader.ReaderState? = null
        machine.getState().addObserverWithContext({ last = it }, now)

        machine.onEvent(app.cardpayment.TransactionEvent.TransactionCompleted(tx.id))
        val deadline = System.currentTimeMillis() + 30_000
        while (last !is ReaderState.ShowingThankYouMessage && System.currentTimeMillis() < deadline) tasks.poll(20, TimeUnit.MILLISECONDS)?.invoke()

        assertEquals("thank you", (last as ReaderState.ShowingThankYouMessage).message)
    }

    /** A V2 reader's machine in the middle of this payment (its link is not opened). */
    private fun v2Machine(state: ReaderState): PaymentStateMachine2 {
        val socket = object : bluetooth.BluetoothSocket2 {
            override val address = "00:11:22:33:44:99"
            override val services = emptyList<bluetooth.GattService>()
            override fun setShutdownListener(listener: (() -> Unit)?) {}
        }
        val noUsb = object : usb.transport.TransportUtil {
            override suspend fun awaitDevice() = kotlinx.coroutines.awaitCancellation()
            override suspend fun findTransport() = null
        }
        return PaymentStateMachine2(socket, "v2-reader", ReaderColor.Unknown, MutableValue.create(null), ConnectionController.create(socket, noUsb), initialState = state)
    }

    @Test
    fun aDeclinedV2PaymentShowsTheCancelledMessageAndEnds() {
        val step = Step()
        val machine = v2Machine(ReaderState.TransactionValidating(readerCard, step.session, step.result, tx, context, emptyList()))
        // the payments scope: the registry's reactions and its delayed completion run when drained
        val tasks = java.util.concurrent.LinkedBlockingQueue<() -> Unit>()
        val scope = object : Dispatcher {
            override fun post(task: () -> Unit) { tasks.add(task) }
            override fun dispatch(task: () -> Unit) { tasks.add(task) }
            override fun schedule(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) { tasks.add(task) }
            override fun cancel(tag: String) {}
        }
        val texts = object : card.reader.Translations {
            override fun translate(scope: card.reader.Translations.TranslationScope, key: String, vararg args: Any) = key
            override fun translateById(scope: card.reader.Translations.TranslationScope, id: Int, vararg args: Any) = "text-$id"
        }
        PaymentReaderRegistry(texts, scope).onReaderConnected("v2-reader", ReaderModel.DatecsV2, machine)
        val states = java.util.concurrent.CopyOnWriteArrayList<card.reader.ReaderState>()
        machine.getState().addObserverWithContext({ states.add(it) }, now)

        // the backend refused the payment the reader validated
        machine.onEvent(app.cardpayment.TransactionFailed(tx.id, com.torlatro.sdk.feature.cardreader.payment.PaymentError.ReaderDisconnectedError(texts)))
        val deadline = System.currentTimeMillis() + 30_000
        while (states.lastOrNull() !is ReaderState.TransactionCompleted && System.currentTimeMillis() < deadline) tasks.poll(20, TimeUnit.MILLISECONDS)?.invoke()

        // declined is the SDK's Cancelled: the cancelled message is shown, and the payment ends on the reader
        assertTrue(states.any { it is ReaderState.TransactionDeclined && it is PaymentState.Cancelled })
        assertTrue(states.any { it is ReaderState.PaymentCanceledMessageShown })
        assertTrue(states.lastOrNull() is ReaderState.TransactionCompleted)
    }
}
