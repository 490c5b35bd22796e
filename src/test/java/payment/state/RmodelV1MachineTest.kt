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
import app.http2.ApiClientImpl
import android.bluetooth.BluetoothAdapter
import bluetooth.DeviceController
import standin.bluetooth.CardReaderV1StandIn
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice

/** The phone's classic Bluetooth (robolectric.properties): Robolectric makes no insecure RFCOMM socket; the app's is a new socket with the stand-in reader at the device's address on its far end (each link its own: a rebooted reader is connected again), else Robolectric's one RFCOMM socket. */
@Implements(android.bluetooth.BluetoothDevice::class)
class ClassicRfcomm : ShadowBluetoothDevice() {
    @org.robolectric.annotation.RealObject
    private lateinit var device: android.bluetooth.BluetoothDevice

    @Implementation
    protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): android.bluetooth.BluetoothSocket = readers[device.address]?.let { reader ->
        org.robolectric.shadow.api.Shadow.newInstanceOf(android.bluetooth.BluetoothSocket::class.java)
            .also { reader.attach(shadowOf(it).outputStreamSink, shadowOf(it).inputStreamFeeder) }
    } ?: createRfcommSocketToServiceRecord(uuid)

    /** A stand-in reader takes the phone's bond request: the system reports the device bonded. */
    @Implementation
    override fun createBond(): Boolean = if (!readers.containsKey(device.address)) super.createBond() else true.also {
        setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED)
        org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(android.content.Intent(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device).putExtra(android.bluetooth.BluetoothDevice.EXTRA_BOND_STATE, android.bluetooth.BluetoothDevice.BOND_BONDED))
    }

    companion object {
        /** The stand-in reader at each address. */
        val readers = java.util.concurrent.ConcurrentHashMap<String, CardReaderV1StandIn>()
    }
}

/** A V1 reader at [address] offering SPP, with [reader] on the far end of its RFCOMM links; bonded, unless [bonded] is false (it then takes a bond request). */
internal fun pairedClassicReader(address: String, reader: CardReaderV1StandIn, bonded: Boolean = true) {
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    if (bonded) shadowOf(device).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED)
    shadowOf(device).setUuids(arrayOf(android.os.ParcelUuid(sppUuid)))
    ClassicRfcomm.readers[address] = reader
}

/** The app's classic link to a paired V1 reader, with [reader] on its far end. */
internal fun classicLink(address: String, reader: CardReaderV1StandIn): BluetoothSocket2 {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    pairedClassicReader(address, reader)
    // the classic link is tried 10 s after the phone's start
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
    return DeviceController.create(app).apply { start() }.openChannel(address, 1)
}

internal inline fun <reified T> answering(crossinline answer: (String) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

private val appInfo = object : AppInfo {
    override val appId = "driver"
    override fun appKey() = "key"
    override fun userAgent() = "agent"
    override fun appVersion() = "1.0"
    override fun locale() = "en"
    override fun sdkVersion() = "2.4.1"
    override fun versionCode() = 1
}

/** The payment handlers the SDK registers on a connected reader, its backend reached through [network]. */
internal fun paymentHandlers(network: NetworkClientFactory): List<card.reader.ReaderCallback> {
    val texts = answering<Translations> { "text" }
    val user = UserConfig(qrc.merchant(), TransactionConfig(emptyMap(), 0L, emptySet()))
    val payments = Dispatcher.create("emv-payments")
    val account = MutableValue.create(user)
    val flow = GratuityFlow.invoke(EventTracker2 {}, account, payments)
    return listOf(GratuityManager(ReaderCommandFactory.factory.create(), texts, payments), InstallmentRegistry(texts, payments),
        PaymentFlow.create(network, { Calendar.getInstance() }, texts, payments, account),
        CardReaderSessions(network, appInfo, BluetoothConfig, answering<LocationInfo> { null }, texts, payments, account,
            flow, TransactionPolicy.factory.create(), { Calendar.getInstance() }),
        com.torlatro.sdk.feature.cardreader.payment.CardReaderManager2(network, appInfo, BluetoothConfig, answering<LocationInfo> { null }, account, texts,
            payments, flow, { Calendar.getInstance() }),
        DatecsReaderBackend(appInfo, BluetoothConfig, answering<LocationInfo> { null }, payments, flow),
        com.torlatro.sdk.feature.cardreader.payment.SignatureRegistry(network, appInfo, BluetoothConfig, answering<LocationInfo> { null }, texts, payments),
        com.torlatro.sdk.feature.cardreader.payment.ThankYouReaderManager(texts, payments),
        app.reader.update.ReaderRegistry(network, texts, payments))
}

/** The account's init command (amount slot of 6 bytes BCD), conversation "ctx-7". */
internal val initCommand: Message2 get() = Message2.FACTORY.create(listOf(TlvMessage.FACTORY.parse(
    JsonObject2("""{"HEX":"0401000000[AMOUNT]","PARAMETERS":{"AMOUNT":{"FIXED_LENGTH":12}}}"""))), "ctx-7")

/** The backend's client, pointed at [backend]. */
internal fun apiOf(backend: standin.payment.CardPaymentBackendStandIn) = ApiClientImpl(object : app.http2.AuthToken {
    override fun invalidate() {}
    override fun signUrl(url: String) = backend.url + url
}, http.createHttpClient { setCookiesStorage(app.http2.MemoryCookiesStorage()) }, okhttp3.CookieJar.NO_COOKIES, backend.url)

/** R2: the Datecs V1 protocol machine over its classic-link transport, and rules of its reducer. */
@RunWith(RobolectricTestRunner::class)
class RmodelV1MachineTest {

    private val address = "00:11:22:33:44:77"

    private fun <T> LinkedBlockingQueue<T>.awaitFirst(check: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 30_000
        val seen = mutableListOf<T>()
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = poll(20, TimeUnit.MILLISECONDS) ?: continue
            if (check(next)) return next
            seen.add(next)
        }
        throw AssertionError("nothing matched in $seen")
    }

    @Test
    fun connectsToTheReaderAndReadsItsInfo() {
        val reader = CardReaderV1StandIn()
        val machine = PaymentStateMachine(classicLink(address, reader), "reader-v1", Dispatcher.create("rmodel-v1"), ReaderTransport(address, Dispatcher.create("rmodel-v1-link")))
        val states = LinkedBlockingQueue<card.reader.ReaderState>()
        machine.getState().addObserverWithContext(Observer { states.add(it) }, Dispatcher.create("rmodel-v1-observer"))

        machine.onEvent(ActiveState.INSTANCE)
        // attached, the transport's Disconnected starts the connect; once the link is up the reader is Unknown
        states.awaitFirst { it is ReaderState.Unknown }

        // the session asks for the reader's info: the machine sends the 257 request, the reader answers serial, software and firmware
        machine.onEvent(IdleState.INSTANCE)
        val known = states.awaitFirst { it is ReaderState.NotConfigured } as ReaderState.NotConfigured
        assertEquals("0000000256", known.card.serial)
        assertEquals("reader-v1", known.card.name)
        assertEquals("1.2.3.4", known.card.software.softwareVersionName)
        assertEquals("5.6.7.8", known.card.software.firmwareVersion)
        assertEquals(listOf(257), reader.received)
    }

    @Test
    fun reducerRulesOfTheConnectionStates() {
        val machine = PaymentStateMachine(classicLink(address, CardReaderV1StandIn()), "reader-v1", Dispatcher.create("rmodel-v1-rules"), ReaderTransport(address, Dispatcher.create("rmodel-v1-rules-link")))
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

    private data class Payment(val reader: CardReaderV1StandIn, val machine: PaymentStateMachine, val states: LinkedBlockingQueue<card.reader.ReaderState>, val transaction: StandardPaymentTransaction)

    /** The V1 [reader] with [handlers] registered, connected, its info read and configured with [named] commands and [update]: the machine and its states. */
    private fun configured(reader: CardReaderV1StandIn, api: ApiClient, handlers: List<card.reader.ReaderCallback>, update: SoftwareUpdateState,
                           named: Map<String, Message2>): Pair<PaymentStateMachine, LinkedBlockingQueue<card.reader.ReaderState>> {
        val machine = PaymentStateMachine(classicLink(address, reader), "reader-v1", Dispatcher.create("emv-v1"), ReaderTransport(address, Dispatcher.create("emv-v1-link")))
        val states = LinkedBlockingQueue<card.reader.ReaderState>()
        machine.getState().addObserverWithContext(Observer { states.add(it) }, Dispatcher.create("emv-v1-observer"))
        handlers.forEach { it.onReaderConnected("v1", ReaderModel.DatecsV1, machine) }
        machine.onEvent(ActiveState.INSTANCE)
        states.awaitFirst { it is ReaderState.Unknown }
        machine.onEvent(IdleState.INSTANCE)
        val known = states.awaitFirst { it is ReaderState.NotConfigured } as ReaderState.NotConfigured
        machine.onEvent(ConfigurationEvent.Start("config", TerminalConfig(0L, api)))
        states.awaitFirst { it is ReaderState.ConfigurationStarted }
        machine.onEvent(ConfigurationEvent.Done(ConfigEntry.create(0L, known.card.software, named, update, PinBypassSupport.Supported)))
        return machine to states
    }

    /** A named command block of the configuration: its conversation [context] and its one command. */
    private fun block(context: String?, command: String) = Message2.FACTORY.create(listOf(TlvMessage.FACTORY.parse(JsonObject2(command))), context)

    /** A V1 reader with the payment handlers the SDK registers, ready, and a payment of 25.00 SEK started on it. */
    private fun startPayment(network: NetworkClientFactory, api: ApiClient): Payment {
        // no card is in the V1 reader yet
        val reader = CardReaderV1StandIn()
        // configured with the account's init command (amount slot of 6 bytes BCD), then ready
        val (machine, states) = configured(reader, api, paymentHandlers(network), SoftwareUpdateState.UpToDate, mapOf("INIT_TRANSACTION" to initCommand))
        // the update registry checks it (up to date: skipped) before the battery and card reads
        states.awaitFirst { it is ReaderState.FetchUpdateDescriptors }
        assertEquals(DescriptorUpdateResult.Skipped, (states.awaitFirst { it is ReaderState.Configured } as ReaderState.Configured).session.subtype)
        machine.onEvent(FinishedAction("Ready", ReaderMessage.Hello))
        states.awaitFirst { it is ReaderState.Ready }

        // 25.00 SEK: the gratuity handler finds no tip settings, the instalment handler no plans
        val sek = Currency.getInstance("SEK")
        val payment = StandardPaymentTransaction(UUID.randomUUID(), 2500L, sek, TransactionReference.Builder("ref-1").build(), PaymentConfig(sek, emptyList(), false, null, null), ReaderStatus.Connected)
        machine.onEvent(PaymentAction.TransactionCreated(payment))
        states.awaitFirst { it is ReaderState.TransactionInitialized }
        assertEquals(listOf(2500L), reader.amounts)

        // the card goes in: the reader's notice (0x8193), then its read (0x0481, chip, unsolicited): it goes on for authorisation in the init command's conversation
        return Payment(reader, machine, states, payment)
    }

    /** S3 on a V1 reader: the payment flow starts the transaction with the account's init command and hands the card's answer on for online authorisation. */
    @Test
    fun thePaymentFlowStartsTheTransactionAndHandsTheCardOnForAuthorisation() {
        // the phone is offline: the card-payment backend cannot be reached
        val api = answering<ApiClient> { null }
        val (_, _, states, payment) = startPayment(answering { if (it == "currentState") Result2.Done else api }, api)
        val online = states.awaitFirst { it is ReaderState.TransactionAuthRequired } as ReaderState.TransactionAuthRequired
        assertEquals("ctx-7", online.transactionConfig!!.mode)
        assertEquals(CardEntryMode.Chip, online.transactionConfig!!.amount)
        assertEquals(card.reader.CardEntryMethod.CardInserted, online.session.entryMethod)
        assertEquals(payment.id, online.transaction.id)
        // offline, the authorisation fails: the reader is told to cancel, its final answer (0x0482) ends the payment declined
        states.awaitFirst { it is ReaderState.TransactionCanceled }
        val declined = states.awaitFirst { it is ReaderState.TransactionDeclined } as ReaderState.TransactionDeclined
        assertTrue(declined.cause is PaymentError.NetworkError)
    }

    /** S3 on a V1 reader, online: the backend approves the card's answer, its answer runs on the card, the payment ends approved, is finalized and thanked for. */
    @Test
    fun anApprovedPaymentRunsTheBackendsAnswerOnTheCardAndIsFinalized() {
        standin.payment.CardPaymentBackendStandIn().use { backend ->
            val api = apiOf(backend)
            val (reader, _, states, payment) = startPayment(answering { if (it == "currentState") Result2.Idle else api }, api)

            // datecs/chip approves: its command (0x0402) goes to the reader, whose final answer ends the payment approved
            val approved = states.awaitFirst { it is ReaderState.TransactionApproved } as ReaderState.TransactionApproved
            assertTrue(0x0402 in reader.received)
            assertTrue(approved is com.torlatro.sdk.feature.cardreader.payment.PaymentState.Finished)
            assertEquals("TRANSACTION_APPROVED", approved.approval!!.owner)
            val deadline = System.currentTimeMillis() + 30_000
            while (backend.payments[payment.id.toString()]?.finalized != true && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertTrue(backend.payments.getValue(payment.id.toString()).finalized)
            // the thank-you is shown on the reader, and 2 s later the payment ends there
            states.awaitFirst { it is ReaderState.ThankYouMessageShown }
            // (the payments thread schedules the completion on the main looper's clock: advance it until it ran)
            val end = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < end && states.poll(20, TimeUnit.MILLISECONDS) !is ReaderState.TransactionCompleted) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            assertTrue(System.currentTimeMillis() < end)
        }
    }

    /** S3/R5 on a V1 reader: an approval that asks for a signature waits for the cardholder's; it goes to datecs/signature, whose answer approves the payment. */
    @Test
    fun aPaymentTheBackendWantsSignedIsApprovedOnceTheSignatureIsUploaded() {
        standin.payment.CardPaymentBackendStandIn().use { backend ->
            backend.signatureFrom = 2000L
            val api = apiOf(backend)
            val (_, machine, states, payment) = startPayment(answering { if (it == "currentState") Result2.Idle else api }, api)

            // the signature screen is asked for, with the merchant's name to sign to
            val asked = states.awaitFirst { it is ReaderState.SignatureCollecting } as ReaderState.SignatureCollecting
            assertEquals("Cab 7", asked.options.label)
            // the strokes the screen sends back (x, y, time) are uploaded; the backend's answer approves and the payment is finalized
            machine.onEvent(PaymentAction.ReaderFailed(payment.id, app.cardpayment.CardRecordGroups(listOf(listOf(Triple(1, 2, 3L))))))
            states.awaitFirst { it is ReaderState.TransactionApproved }
            assertEquals("[[[1,2,3]]]", backend.payments.getValue(payment.id.toString()).signature.toString())
            val deadline = System.currentTimeMillis() + 30_000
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
            val (_, machine, states, payment) = startPayment(answering { if (it == "currentState") network else api }, api)
            states.awaitFirst { it is ReaderState.SignatureCollecting }
            network = Result2.Done
            machine.onEvent(PaymentAction.ReaderFailed(payment.id, app.cardpayment.CardRecordGroups(emptyList())))
            assertTrue((states.awaitFirst { it is ReaderState.TransactionDeclined } as ReaderState.TransactionDeclined).cause is PaymentError.NetworkError)
            assertEquals(null, backend.payments.getValue(payment.id.toString()).signature)
        }
    }

    /** R4 on a V1 reader: the configuration offers a software update; its command is answered, the backend's firmware steps go to the reader one by one, the reset reboots it, the steps' answers are reported and the reader, connected again, runs the new firmware. */
    @Test
    fun aSoftwareUpdateRunsTheBackendsStepsResetsTheReaderAndIsReported() {
        standin.payment.CardPaymentBackendStandIn().use { backend ->
            val reader = CardReaderV1StandIn()
            val api = apiOf(backend)
            val network = answering<NetworkClientFactory> { if (it == "currentState") Result2.Idle else api }
            val texts = answering<Translations> { "text" }
            val updates = Dispatcher.create("update-v1")
            val (machine, states) = configured(reader, api, listOf(app.reader.update.ReaderRegistry(network, texts, updates),
                app.reader.update.ReaderUpdater(app.update.storage.UpdateStorage.createStorage(org.robolectric.RuntimeEnvironment.getApplication()), network, appInfo,
                    BluetoothConfig.connectionInfo(), answering<LocationInfo> { null }, updates)), SoftwareUpdateState.Necessary,
                mapOf("SOFTWARE_UPDATE" to block("update", """{"HEX":"0D10000000"}"""), "RESET_DEVICE" to block(null, """{"HEX":"0D11000000"}""")))
            // the update command answered, the battery and card reads follow; the session shows the update on the reader and it starts
            assertTrue((states.awaitFirst { it is ReaderState.Configured } as ReaderState.Configured).session.subtype is app.reader.update.ReaderUpdateStatus.Preparing)
            machine.onEvent(app.cardreader.session.ProcessingAction("Updating", card.reader.ReaderMessage.Hello))
            // the three steps, then the reset: the reader reboots (its link drops) and the steps' answers go to the backend
            states.awaitFirst { it is ReaderState.Disconnected }
            assertEquals(listOf(0x0D10, 0x0D01, 0x0D01, 0x0D01, 0x0D11), reader.received.filter { it and 0xFF00 == 0x0D00 })
            val deadline = System.currentTimeMillis() + 30_000
            while (backend.updateRequests.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertEquals(3, backend.updateRequests[1].getJSONArray("RESPONSE_PAYLOADS").length())
            // the session connects it again (the classic link is tried again 10 s after it closed): the reader runs the new firmware
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11))
            machine.onEvent(ActiveState.INSTANCE)
            states.awaitFirst { it is ReaderState.Unknown }
            machine.onEvent(IdleState.INSTANCE)
            assertEquals("5.6.7.9", (states.awaitFirst { it is ReaderState.NotConfigured } as ReaderState.NotConfigured).card.software.firmwareVersion)
        }
    }
}
