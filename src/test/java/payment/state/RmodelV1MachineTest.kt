package payment.state

import android.os.Looper
import apdu.FrameWriter
import apdu.Packet
import apdu.PlainContainer
import app.cardreader.session.ActiveState
import app.cardreader.session.IdleState
import app.observable.Observer
import app.thread.Dispatcher
import bluetooth.BluetoothSocket2
import bluetooth.ByteSink
import bluetooth.ByteSource
import bluetooth.CharacteristicSnapshot
import bluetooth.GattService
import bluetooth2.Characteristic
import io.DataChunk
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import payment.state.ReaderStateMachine.ReaderState
import app.cardpayment.CardEntryMode
import app.cardpayment.StandardPaymentTransaction
import app.cardreader.configurator.ConfigurationEvent
import app.cardreader.configurator.TerminalConfig
import app.cardreader.session.FinishedAction
import app.cardreader.state.PaymentFlow
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult
import app.http.NetworkClientFactory
import app.http2.ApiClient
import app.observable.MutableValue
import card.reader.Message2
import card.reader.ReaderMessage
import card.reader.TlvMessage
import card.reader.Translations
import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.CardReaderSessions
import com.torlatro.sdk.feature.cardreader.payment.GratuityFlow
import com.torlatro.sdk.feature.cardreader.payment.PaymentError
import com.torlatro.sdk.feature.cardreader.payment.TransactionPolicy
import com.torlatro.sdk.core.os.LocationInfo
import analytics.dispatch.EventTracker2
import app.http.Result2
import app.sdk.info.AppInfo
import app.sdk.info.BluetoothConfig
import com.torlatro.sdk.feature.cardreader.payment.InstallmentRegistry
import com.torlatro.sdk.feature.cardreader.payment.ReaderCommandFactory
import com.torlatro.sdk.feature.cardreader.payment.PaymentAction
import com.torlatro.sdk.feature.cardreader.payment.ReaderStatus
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.lang.reflect.Proxy
import java.util.Calendar
import java.util.Currency
import java.util.UUID
import json.JsonObject2
import tipping.PaymentConfig
import app.cardreader.state.DatecsReaderBackend
import app.http2.ApiClient2

/** R2: the Datecs V1 protocol machine over its classic-link transport, and rules of its reducer. */
@RunWith(RobolectricTestRunner::class)
class RmodelV1MachineTest {

    private val address = "00:11:22:33:44:77"

    /** The V1 reader at the far end of the link: what the app wrote to it and what it answers. */
    private class ReaderLink(override val address: String) : BluetoothSocket2, GattService, Characteristic {
        val written = LinkedBlockingQueue<ByteArray>()
        val replies = LinkedBlockingQueue<ByteArray>()
        override val uuid = sppUuid
        override val services: List<GattService> get() = listOf(this)
        override fun getCharacteristics(): List<CharacteristicSnapshot> = listOf(this)
        override fun openStream() = object : ByteSink {
            override fun write(chunk: DataChunk) { written.add(chunk.slice(0, chunk.size)) }
            override fun close() {}
        }
        override fun openReader() = object : ByteSource {
            override fun read(): DataChunk? = replies.take().let { if (it.isEmpty()) null else DataChunk.of(it) }
            override fun close() { replies.add(ByteArray(0)) }
        }
        override fun setMtu(mtu: Int) {}
        override fun onLinkStateChanged(newState: Int) {}
        override fun setShutdownListener(listener: (() -> Unit)?) {}
        override fun close() {}
    }

    private fun <T> LinkedBlockingQueue<T>.awaitFirst(check: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 5000
        val seen = mutableListOf<T>()
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = poll(20, TimeUnit.MILLISECONDS) ?: continue
            if (check(next)) return next
            seen.add(next)
        }
        throw AssertionError("nothing matched in $seen")
    }

    private fun reply(request: ByteArray, vararg payload: Int): ByteArray {
        val sent = PlainContainer(request)
        return FrameWriter(sent.type, sent.tag).withPayload(ByteArray(payload.size) { payload[it].toByte() }).build().bytes
    }

    @Test
    fun connectsToTheReaderAndReadsItsInfo() {
        val link = ReaderLink(address)
        val machine = PaymentStateMachine(link, "reader-v1", Dispatcher.create("rmodel-v1"), ReaderTransport(address, Dispatcher.create("rmodel-v1-link")))
        val states = LinkedBlockingQueue<card.reader.ReaderState>()
        machine.getState().addObserverWithContext(Observer { states.add(it) }, Dispatcher.create("rmodel-v1-observer"))

        machine.onEvent(ActiveState.INSTANCE)
        // attached, the transport's Disconnected starts the connect; once the link is up the reader is Unknown
        states.awaitFirst { it is ReaderState.Unknown }

        // the session asks for the reader's info: the machine sends the 257 request
        machine.onEvent(IdleState.INSTANCE)
        val request = link.written.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no request sent")
        assertEquals(257, PlainContainer(request).tag)

        // serial (tag 3), software version (tag 1) and firmware (tag 9)
        link.replies.add(reply(request, 0x03, 4, 0, 0, 1, 0, 0x01, 4, 1, 2, 3, 4, 0x09, 4, 5, 6, 7, 8))
        val known = states.awaitFirst { it is ReaderState.NotConfigured } as ReaderState.NotConfigured
        assertEquals("0000000256", known.card.serial)
        assertEquals("reader-v1", known.card.name)
        assertEquals("1.2.3.4", known.card.software.softwareVersionName)
        assertEquals("5.6.7.8", known.card.software.firmwareVersion)
    }

    @Test
    fun reducerRulesOfTheConnectionStates() {
        val link = ReaderLink(address)
        val machine = PaymentStateMachine(link, "reader-v1", Dispatcher.create("rmodel-v1-rules"), ReaderTransport(address, Dispatcher.create("rmodel-v1-rules-link")))
        val ready = PaymentStateMachine.Action2.SetReady("Ready")

        // while the link is not up, an action the state does not take is dropped
        assertTrue(machine.reduce(ReaderState.Disconnected, ready) === ReaderState.Disconnected)
        // once connected it is an error
        try {
            machine.reduce(ReaderState.Unknown, ready)
            fail("accepted")
        } catch (expected: PaymentStateMachine.UnsupportedActionError) {
        }
        // a transport drop in a connected state leaves the reader disconnected; a disconnect request starts disconnecting
        assertTrue(machine.reduce(ReaderState.Unknown, PaymentStateMachine.Action2.TransportDisconnected) === ReaderState.Disconnected)
        assertTrue(machine.reduce(ReaderState.Unknown, PaymentStateMachine.Action2.Disconnect) === ReaderState.Disconnecting)
        assertTrue(machine.reduce(ReaderState.Disconnected, PaymentStateMachine.Action2.Disconnect) === ReaderState.Disconnected)

        // a reply whose checksum does not hold ends the session
        val frame = FrameWriter(2, 257).withPayload(byteArrayOf(1, 2)).build().bytes
        frame[frame.size - 1] = (frame[frame.size - 1] + 1).toByte()
        val broken: Packet = PlainContainer(frame)
        assertTrue(machine.reduce(ReaderState.Unknown, PaymentStateMachine.Action2.Response(null, broken)) === ReaderState.Disconnecting)
        // a failed reader-info reply makes the reader invalid
        val failed = FrameWriter(2, 257).build().bytes.also { it[3] = 1; it[it.size - 1] = app.connection.Lrc.checksum(it, 0, it.size - 1) }
        assertTrue(machine.reduce(ReaderState.Unknown, PaymentStateMachine.Action2.Response(null, PlainContainer(failed))) === ReaderState.Invalid)
    }

    private inline fun <reified T> answering(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    private data class Payment(val link: ReaderLink, val machine: PaymentStateMachine, val states: LinkedBlockingQueue<card.reader.ReaderState>, val sent: LinkedBlockingQueue<PlainContainer>, val transaction: StandardPaymentTransaction)

    private val appInfo = object : AppInfo {
        override val appId = "driver"
        override fun appKey() = "key"
        override fun userAgent() = "agent"
        override fun appVersion() = "1.0"
        override fun locale() = "en"
        override fun sdkVersion() = "2.4.1"
        override fun versionCode() = 1
    }

    /** A V1 reader with the payment handlers the SDK registers, ready, and a payment of 25.00 SEK started on it. */
    private fun startPayment(network: NetworkClientFactory, api: ApiClient): Payment {
        val link = ReaderLink(address)
        val machine = PaymentStateMachine(link, "reader-v1", Dispatcher.create("emv-v1"), ReaderTransport(address, Dispatcher.create("emv-v1-link")))
        val states = LinkedBlockingQueue<card.reader.ReaderState>()
        machine.getState().addObserverWithContext(Observer { states.add(it) }, Dispatcher.create("emv-v1-observer"))
        // the reader answers every request with status 0: its info (257), a card inserted (258), else no payload
        val sent = LinkedBlockingQueue<PlainContainer>()
        Thread {
            while (true) {
                val request = link.written.take().also { sent.add(PlainContainer(it)) }
                link.replies.add(when (PlainContainer(request).tag) {
                    257 -> reply(request, 0x03, 4, 0, 0, 1, 0, 0x01, 4, 1, 2, 3, 4, 0x09, 4, 5, 6, 7, 8)
                    258 -> reply(request, 1)
                    else -> reply(request)
                })
                // the backend's authorisation answer (0x0402) given to the card: the reader's final answer (0x0482) follows
                if (PlainContainer(request).tag == 0x0402) link.replies.add(FrameWriter(0, 1154).withPayload(byteArrayOf(15, 1, 0)).build().bytes)
            }
        }.apply { isDaemon = true }.start()
        val texts = answering<Translations> { "text" }
        val user = UserConfig(qrc.merchant(), TransactionConfig(emptyMap(), 0L, emptySet()))
        val payments = Dispatcher.create("emv-payments")
        val account = MutableValue.create(user)
        val flow = GratuityFlow.invoke(EventTracker2 {}, account, payments)
        listOf(GratuityManager(ReaderCommandFactory.factory.create(), texts, payments), InstallmentRegistry(texts, payments),
            PaymentFlow.create(network, { Calendar.getInstance() }, texts, payments, account),
            CardReaderSessions(network, appInfo, BluetoothConfig, answering<LocationInfo> { null }, texts, payments, account,
                flow, TransactionPolicy.factory.create(), { Calendar.getInstance() }),
            DatecsReaderBackend(appInfo, BluetoothConfig, answering<LocationInfo> { null }, payments, flow),
            com.torlatro.sdk.feature.cardreader.payment.SignatureRegistry(network, appInfo, BluetoothConfig, answering<LocationInfo> { null }, texts, payments),
            com.torlatro.sdk.feature.cardreader.payment.ThankYouReaderManager(texts, payments),
            app.reader.update.ReaderRegistry(network, texts, payments))
            .forEach { it.onReaderConnected("v1", ReaderModel.DatecsV1, machine) }

        machine.onEvent(ActiveState.INSTANCE)
        states.awaitFirst { it is ReaderState.Unknown }
        machine.onEvent(IdleState.INSTANCE)
        val known = states.awaitFirst { it is ReaderState.NotConfigured } as ReaderState.NotConfigured
        // configured with the account's init command (amount slot of 6 bytes BCD), then ready
        val init = TlvMessage.FACTORY.parse(JsonObject2("""{"HEX":"0401000000[AMOUNT]","PARAMETERS":{"AMOUNT":{"FIXED_LENGTH":12}}}"""))
        machine.onEvent(ConfigurationEvent.Start("config", TerminalConfig(0L, api)))
        states.awaitFirst { it is ReaderState.ConfigurationStarted }
        machine.onEvent(ConfigurationEvent.Done(ConfigEntry.create(0L, known.card.software,
            mapOf("INIT_TRANSACTION" to Message2.FACTORY.create(listOf(init), "ctx-7")), SoftwareUpdateState.UpToDate, PinBypassSupport.Supported)))
        // the update registry checks it (up to date: skipped) before the battery and card reads
        states.awaitFirst { it is ReaderState.FetchUpdateDescriptors }
        assertEquals(DescriptorUpdateResult.Skipped, (states.awaitFirst { it is ReaderState.Configured } as ReaderState.Configured).session.subtype)
        machine.onEvent(FinishedAction("Ready", ReaderMessage.Hello))
        states.awaitFirst { it is ReaderState.Ready }

        // 25.00 SEK: the gratuity handler finds no tip settings, the instalment handler no plans
        val sek = Currency.getInstance("SEK")
        val payment = StandardPaymentTransaction(UUID.randomUUID(), 2500L, sek, TransactionReference.a_2("ref-1").a(), PaymentConfig(sek, emptyList(), false, null, null), ReaderStatus.Connected)
        machine.onEvent(PaymentAction.TransactionCreated(payment))
        val start = sent.awaitFirst { it.tag == 1025 }
        assertEquals(listOf<Byte>(0, 0, 0, 0, 0x25, 0), start.body.toList())
        states.awaitFirst { it is ReaderState.TransactionInitialized }

        // the reader reports the card read (0x0481, chip, unsolicited): it goes on for authorisation in the init command's conversation
        link.replies.add(FrameWriter(0, 1153).withPayload(byteArrayOf(15, 1, 0)).build().bytes)
        return Payment(link, machine, states, sent, payment)
    }

    /** S3 on a V1 reader: the payment flow starts the transaction with the account's init command and hands the card's answer on for online authorisation. */
    @Test
    fun thePaymentFlowStartsTheTransactionAndHandsTheCardOnForAuthorisation() {
        // the phone is offline: the card-payment backend cannot be reached
        val api = answering<ApiClient> { null }
        val (link, _, states, _, payment) = startPayment(answering { if (it == "currentState") Result2.Done else api }, api)
        val online = states.awaitFirst { it is ReaderState.TransactionAuthRequired } as ReaderState.TransactionAuthRequired
        assertEquals("ctx-7", online.transactionConfig!!.mode)
        assertEquals(CardEntryMode.Chip, online.transactionConfig!!.amount)
        assertEquals(payment.id, online.transaction.id)
        // offline, the authorisation fails: the reader is told to cancel, its final answer (0x0482) ends the payment declined
        states.awaitFirst { it is ReaderState.TransactionCanceled }
        link.replies.add(FrameWriter(0, 1154).withPayload(byteArrayOf(15, 1, 0)).build().bytes)
        val declined = states.awaitFirst { it is ReaderState.TransactionDeclined } as ReaderState.TransactionDeclined
        assertTrue(declined.cause is PaymentError.NetworkError)
    }

    /** S3 on a V1 reader, online: the backend approves the card's answer, its answer runs on the card, the payment ends approved, is finalized and thanked for. */
    @Test
    fun anApprovedPaymentRunsTheBackendsAnswerOnTheCardAndIsFinalized() {
        standin.payment.CardPaymentBackendStandIn().use { backend ->
            val api = apiOf(backend)
            val (_, _, states, sent, payment) = startPayment(answering { if (it == "currentState") Result2.Idle else api }, api)

            // datecs/chip approves: its command (0x0402) goes to the reader, whose final answer ends the payment approved
            assertEquals(0x0402, sent.awaitFirst { it.tag == 0x0402 }.tag)
            val approved = states.awaitFirst { it is ReaderState.TransactionApproved } as ReaderState.TransactionApproved
            assertTrue(approved is com.torlatro.sdk.feature.cardreader.payment.PaymentState.Finished)
            assertEquals("TRANSACTION_APPROVED", approved.approval!!.owner)
            val deadline = System.currentTimeMillis() + 5000
            while (backend.payments[payment.id.toString()]?.finalized != true && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertTrue(backend.payments.getValue(payment.id.toString()).finalized)
            // the thank-you is shown on the reader, and 2 s later the payment ends there
            states.awaitFirst { it is ReaderState.ThankYouMessageShown }
            // (the payments thread schedules the completion on the main looper's clock: advance it until it ran)
            val end = System.currentTimeMillis() + 5000
            while (System.currentTimeMillis() < end && states.poll(20, TimeUnit.MILLISECONDS) !is ReaderState.TransactionCompleted) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            assertTrue(System.currentTimeMillis() < end)
        }
    }

    private fun apiOf(backend: standin.payment.CardPaymentBackendStandIn) = ApiClient2(object : app.http2.AuthToken {
        override fun invalidate() {}
        override fun signUrl(url: String) = backend.url + url
    }, http.createHttpClient { setCookiesStorage(app.http2.ResultCache()) }, okhttp3.CookieJar.NO_COOKIES, backend.url)

    /** S3/R5 on a V1 reader: an approval that asks for a signature waits for the cardholder's; it goes to datecs/signature, whose answer approves the payment. */
    @Test
    fun aPaymentTheBackendWantsSignedIsApprovedOnceTheSignatureIsUploaded() {
        standin.payment.CardPaymentBackendStandIn().use { backend ->
            backend.signatureFrom = 2000L
            val api = apiOf(backend)
            val (_, machine, states, _, payment) = startPayment(answering { if (it == "currentState") Result2.Idle else api }, api)

            // the signature screen is asked for, with the merchant's name to sign to
            val asked = states.awaitFirst { it is ReaderState.SignatureCollecting } as ReaderState.SignatureCollecting
            assertEquals("Cab 7", asked.options.label)
            // the strokes the screen sends back (x, y, time) are uploaded; the backend's answer approves and the payment is finalized
            machine.onEvent(PaymentAction.ReaderFailed(payment.id, app.cardpayment.CardRecordGroups(listOf(listOf(Triple(1, 2, 3L))))))
            states.awaitFirst { it is ReaderState.TransactionApproved }
            assertEquals("[[[1,2,3]]]", backend.payments.getValue(payment.id.toString()).signature.toString())
            val deadline = System.currentTimeMillis() + 5000
            while (backend.payments[payment.id.toString()]?.finalized != true && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertTrue(backend.payments.getValue(payment.id.toString()).finalized)
        }
    }

    /** A signature that cannot be uploaded (the phone went offline) declines the payment. */
    @Test
    fun aSignatureThatCannotBeUploadedDeclinesThePayment() {
        standin.payment.CardPaymentBackendStandIn().use { backend ->
            backend.signatureFrom = 2000L
            val api = apiOf(backend)
            var network: Result2 = Result2.Idle
            val (_, machine, states, _, payment) = startPayment(answering { if (it == "currentState") network else api }, api)
            states.awaitFirst { it is ReaderState.SignatureCollecting }
            network = Result2.Done
            machine.onEvent(PaymentAction.ReaderFailed(payment.id, app.cardpayment.CardRecordGroups(emptyList())))
            assertTrue((states.awaitFirst { it is ReaderState.TransactionDeclined } as ReaderState.TransactionDeclined).cause is PaymentError.NetworkError)
            assertEquals(null, backend.payments.getValue(payment.id.toString()).signature)
        }
    }
}
