package sdk

import android.os.Looper
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import app.update.storage.KeyManager
import app.update.storage.ReaderStore
import payment.state.DatecsV2ChannelReaderRegistry
import payment.state.fifthUuid
import standin.bluetooth.CardReaderV2StandIn
import android.view.View
import android.widget.TextView
import app.cardreader.session.ReaderController
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import app.observable.Observable
import app.cardreader.ui.PaymentFlowFragment
import app.cardreader.ui.ContrastModeFragment
import app.cardpayment.statemachine.AccessibilityController
import app.cardpayment.statemachine.CardPaymentStateMachine
import app.cardpayment.statemachine.CardReaderState
import app.cardpayment.statemachine.ReaderTouchV1TransportImpl
import app.cardpayment.statemachine.RectReader
import app.cardpayment.statemachine.RefundsManager
import app.sdk.info.BluetoothConfig
import app.thread.Dispatcher
import app.cardreader.session.readersCache
import card.reader.ContrastTheme
import com.torlatro.sdk.feature.tipping.ui.TipPercentageFragment
import v1.AccessibilityService
import card.reader.CardEntryMethod
import card.reader.CardReaderInfo
import card.reader.Flags
import card.reader.Message2
import card.reader.ReaderSession
import card.reader.ReaderSoftwareInfo
import card.reader.ReaderStateListener
import card.reader.Result2
import card.reader.TlvMessage
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.ui.TippingHostFragment
import com.torlatro.sdk.ui.TorlatroActivity
import driver2.SignedInDriverTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import payment.state.ReaderStateMachine.ReaderState as Machine
import standin.dispatch.DispatchServerStandIn
import standin.payment.CardPaymentBackendStandIn
import tipping.TippingService

/**
 * S4 from the program's start: with tipping on (the merchant's switch of S5) a finished job's card payment runs on a paired
 * reader that asks for a tip; the SDK's payment screen shows the tip choice (PaymentFlowFragment -> TippingHostFragment)
 * and the tip goes to the reader with the amount.
 */
@RunWith(RobolectricTestRunner::class)
class SdkPaymentTipTest : SignedInDriverTest() {
    private val backend = CardPaymentBackendStandIn()

    private var cleanUp: () -> Unit = {}

    /** The feature outlives the test (built once a JVM): the reader is forgotten and tipping turned off again. */
    @After fun stopBackend() {
        cleanUp()
        backend.close()
        SharedJvmFeatureStandIn.stop()
    }

    override fun prepare(server: DispatchServerStandIn) = offerCardPayments(server)

    /** A reader that has just read its configuration (the backend's tip capture and init commands among it), no card presented. */
    private val idle = object : ReaderSession {
        override fun getReaderState(): Result2 = Result2.Absent
        override fun getEntryMethod() = CardEntryMethod.NotPresented
        override fun getSubtype() = com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult.None
    }
    private val config = ConfigEntry(0L, "2.1", "fw-9", PinBypassSupport.Supported, SoftwareUpdateState.UpToDate,
        mapOf("CAPTURE_GRATUITY_V2" to Message2.FACTORY.create(listOf(TlvMessage.FACTORY.createFrom(backend.captureGratuityCommand, false)), null),
            "INIT_TRANSACTION" to payment.state.initCommand))

    /** The latest value [this] reports. */
    private fun <T> Observable<T>.latest(): () -> T? { var last: T? = null; addObserver { last = it }; return { last } }

    private fun settle(millis: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /**
     * With tipping on in [style], [reader] paired under [token] and a finished job's fare going to the card payment:
     * the SDK host the card-in-hand screen opens.
     */
    private fun payOnTheSdkHost(token: String, info: CardReaderInfo, reader: ReaderStateListener?, style: gratuity.AmountTiming, link: () -> Unit = {}): TorlatroActivity {
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        SharedJvmFeatureStandIn.backend = backend.url
        SharedJvmFeatureStandIn.start()
        // The feature (built once a JVM) sees Bluetooth on as the app comes back to the foreground.
        com.torlatro.sdk.TorlatroSDKLifecycle().run {
            onStateChanged(androidx.lifecycle.ProcessLifecycleOwner.get(), androidx.lifecycle.Lifecycle.Event.ON_STOP)
            onStateChanged(androidx.lifecycle.ProcessLifecycleOwner.get(), androidx.lifecycle.Lifecycle.Event.ON_START)
        }
        // The account offers tips (the backend's payment config); the merchant turns tipping on and picks tips as an amount (S5).
        val tipping = context.factory.Keys.INSTANCE.resolve(context.factory.KeyTag(TippingService::class.java), null)
        val config = tipping.state.latest()
        // (asked again until the configuration the sign-in loaded shows it on: one asked while it loads is not taken)
        settle { (config() as? TippingService.State.HasConfigurationState)?.configuration?.tippingSettings?.customTipEnabled == true ||
            run { tipping.handle(TippingService.Event.StartEvent); false } }
        tipping.handle(TippingService.Event.SelectTippingStyleEvent(style))
        // The reader is paired.
        val components = feature.CardReaderFeatureHolder.get()!!
        val readers = components.javaClass.getDeclaredField("stateSource").apply { isAccessible = true }.get(components) as ReaderController
        val paired = readers.state.latest()
        settle { paired() is ReaderController.ReaderState.Empty || paired() is ReaderController.ReaderState.HasReaders }
        if (reader != null) readers.dispatch(ReaderController.ReaderEvent.Save(token, info, reader))
        cleanUp = {
            readers.dispatch(ReaderController.ReaderEvent.Forget(token))
            tipping.handle(TippingService.Event.RefreshEvent)
            settle { (paired() as? ReaderController.ReaderState.HasReaders)?.readersByName?.containsKey(token) != true }
            SharedJvmFeatureStandIn.bluetooth(false)
        }
        settle { link(); (paired() as? ReaderController.ReaderState.HasReaders)?.readers?.firstOrNull() is app.connection.ConnectionState.Connected }

        // A finished job's fare goes to the card payment.
        val card = aFinishedJobPaidByCard()
        val host = Robolectric.buildActivity(TorlatroActivity::class.java, shadowOf(card.get()).nextStartedActivityForResult.intent).setup()
        val forget = cleanUp
        cleanUp = { host.pause().stop().destroy(); card.pause().stop().destroy(); forget() }
        return host.get()
    }

    /** The tip screens the SDK host shows inside its payment flow screen. */
    private fun TorlatroActivity.tipScreens() = supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
        .filterIsInstance<PaymentFlowFragment>().flatMap { it.childFragmentManager.fragments }.filterIsInstance<TippingHostFragment>()
        .flatMap { it.childFragmentManager.fragments }

    /** A V2 reader (the stand-in) paired earlier: its key and [info] in the readers manager's store, restored over LE as the SDK starts again. */
    private fun pairedV2Reader(standIn: CardReaderV2StandIn, key: ByteArray, info: CardReaderInfo, address: String = "00:11:22:33:44:5A"): () -> Unit {
        SharedJvmFeatureStandIn.backend = backend.url
        SharedJvmFeatureStandIn.start()
        val readers = feature.CardReaderFeatureHolder.get()!!.let { it.javaClass.getDeclaredField("stateSource").apply { isAccessible = true }.get(it) as ReaderController }
        fun field(of: Any, name: String) = of.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(of)
        val device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address) // this test's own address
        (field((field(readers, "listeners") as List<*>).filterIsInstance<DatecsV2ChannelReaderRegistry>().single(), "channelStore") as KeyManager).putKey(device.address, key)
        (field(readers, "readerNotifier") as ReaderStore).putReader(device.address, info)
        // the reader advertises its service and name; the app's newest LE link gets the stand-in behind it
        val uuid = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(fifthUuid.leastSignificantBits).putLong(fifthUuid.mostSignificantBits).array()
        val seen = ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, 17, 7) + uuid + byteArrayOf(7, 9) + "Datecs".toByteArray()), -50, 0L)
        var linked = 0
        return {
            shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen) }
            val gatts = shadowOf(device).bluetoothGatts
            if (gatts.size > linked) {
                linked = gatts.size
                val gatt = shadowOf(gatts.last())
                gatt.addDiscoverableService(standIn.service)
                gatt.setGattCallback(standIn.attach(gatts.last(), gatt.gattCallback))
                gatt.notifyConnection(device.address)
            }
        }
    }

    /**
     * On a V2 reader (its machine over the stand-in) the payment asks the reader for the tip (its capture command, 1029) and the
     * SDK's payment screen offers it too (a choice the V2 machine does not take while it waits for the reader's tip); the machine goes
     * on with the reader's answer: the customer's $3.00 entered on the reader goes with the fare.
     */
    @Test
    fun theTipIsOfferedOnThePaymentScreenAndTheReadersTipGoesWithTheFare() {
        val key = ByteArray(32) { (it * 3).toByte() }
        val reader = CardReaderV2StandIn(513, key).apply { tip = null }
        val info = CardReaderInfo(ReaderModel.DatecsV2, "Datecs", ReaderColor.values()[0], "0000000513", Flags(true, false, false, false, false),
            ReaderSoftwareInfo(7, "1.2.3.4", "5.6.7.8"))
        val sdk = payOnTheSdkHost("00:11:22:33:44:5A", info, null, gratuity.AmountTiming.CustomTipSelection, pairedV2Reader(reader, key, info))

        // The reader asks for the tip: the payment screen offers it for the fare, in the account's first tip style (percentage).
        settle(60000) { sdk.tipScreens().any { it is TipPercentageFragment && it.isResumed } }
        assertTrue("${reader.received}", 1029 in reader.received)
        reader.enterTip(300)
        settle(60000) { reader.amounts.isNotEmpty() }
        assertEquals(listOf(2800L), reader.amounts)
    }

    /**
     * A reader too old for percentage tips (the merchant's style): the payment screen says so (ReaderProgressFragment); its
     * cancel-tipping button lets the payment go on with the fare alone, which the reader takes and the card pays.
     */
    @Test
    fun aReaderTooOldForPercentageTipsTakesTheFareAloneOnceTippingIsCancelled() {
        val key = ByteArray(32) { (it * 5).toByte() }
        val reader = CardReaderV2StandIn(514, key).apply { software = byteArrayOf(1, 0, 8, 0) }
        val info = CardReaderInfo(ReaderModel.DatecsV2, "Datecs", ReaderColor.values()[0], "0000000514", Flags(true, false, false, false, false),
            ReaderSoftwareInfo(7, "1.2.3.4", "5.6.7.8"))
        val sdk = payOnTheSdkHost("00:11:22:33:44:5B", info, null, gratuity.AmountTiming.PercentageGratuity(listOf(10, 15, 20)),
            pairedV2Reader(reader, key, info, "00:11:22:33:44:5B"))

        fun notSupported() = sdk.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<cardreader.ui.ReaderProgressFragment>().firstOrNull { it.isResumed }
        settle(60000) { notSupported() != null }
        notSupported()!!.requireView().findViewById<View>(cardreader.feature.ViewIds.cancelTippingButton).performClick()
        settle(60000) { reader.amounts.isNotEmpty() }
        reader.insertCard()
        settle(60000) { sdk.isFinishing }
        assertEquals(listOf(2500L), reader.amounts)
        assertEquals(listOf(2500L), backend.payments.values.map { it.amount })
    }

    /** R5 on V2: in a two-round approval the reader's link drops as the backend's commands for the card go to it: the approval is reversed at the backend. */
    @Test
    fun anApprovalWhoseReaderLinkDropsMidConversationIsReversedAtTheBackend() {
        val key = ByteArray(32) { (it * 7).toByte() }
        val reader = CardReaderV2StandIn(515, key).apply { dropOn = 1026 }
        val info = CardReaderInfo(ReaderModel.DatecsV2, "Datecs", ReaderColor.values()[0], "0000000515", Flags(true, false, false, false, false),
            ReaderSoftwareInfo(7, "1.2.3.4", "5.6.7.8"))
        backend.commandsFirst = true
        payOnTheSdkHost("00:11:22:33:44:5C", info, null, gratuity.AmountTiming.CustomTipSelection, pairedV2Reader(reader, key, info, "00:11:22:33:44:5C"))
        settle(60000) { reader.amounts.isNotEmpty() }
        reader.insertCard()
        settle(60000) { backend.payments.values.any { it.reversal != null } }
        assertEquals(listOf("ReaderDisconnected"), backend.payments.values.map { it.reversal })
    }

    /**
     * The phone is the reader (TouchV1) when it has NFC. The feature, built at this JVM's first app start, saw none (Robolectric's
     * package manager has no features until a test sets them); with NFC set the phone's reader (its [flags]) is built as
     * CardReaderImpl builds it, configured and idle, and a finished job's fare goes to it with percentage tips on: the SDK host
     * and the reader's latest payment state.
     */
    private fun payOnThePhone(flags: Flags): Pair<TorlatroActivity, () -> payment.state.ReaderStateMachine.PaymentState?> {
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true)
        val phone = CardReaderState.create(app)
        assertTrue(phone.isAvailable)
        val info = CardReaderInfo(ReaderModel.DatecsTouchV1, phone.name, ReaderColor.Unknown, phone.tag, flags, ReaderSoftwareInfo(7, "2.1", "fw-9"))
        val touch: RefundsManager = AccessibilityController(AccessibilityService.get(app), app, RectReader.createRectReader(app), BluetoothConfig.clock())
        val machine = CardPaymentStateMachine(phone.name, touch::availableAccessibilityModes, touch::availableConfigurationsForAccessibilityMode,
            Dispatcher.readersCache, ReaderTouchV1TransportImpl(Dispatcher.readersCache, touch), Machine.Ready(info, idle, config))
        val reading = machine.getState().latest()
        val sdk = payOnTheSdkHost(phone.name, info, machine, gratuity.AmountTiming.PercentageGratuity(listOf(10, 15, 20)))
        return sdk to { reading() as? payment.state.ReaderStateMachine.PaymentState }
    }

    /**
     * S4 on the phone's reader with the flags its machine gives it (verified, no keypad of its own): the tip is asked for in the
     * app (RequestInAppGratuity), and the first preset the cashier picks on the SDK's tip screen (the merchant's default 15%)
     * goes with the $25.00 fare to the reader.
     */
    @Test
    fun theTipChosenInTheAppGoesWithTheFareThroughThePhonesReader() {
        val (sdk, reading) = payOnThePhone(Flags(false, true, false, true, false))
        settle { sdk.tipScreens().any { it is TipPercentageFragment && it.isResumed } }
        sdk.findViewById<View>(tipping.R.id.preset_button_1)!!.performClick()
        settle { reading()?.transaction?.amount != 2500L }
        assertEquals(2875L, reading()?.transaction?.amount)
    }

    /**
     * S4's accessibility choice on the phone's reader: on the tip screen the customer asks for high contrast: the reader offers
     * its themes, the SDK host shows them (ContrastModeFragment) and the chosen one goes back to the reader.
     */
    @Test
    fun anAccessibilityModeChosenDuringThePaymentGoesToThePhonesReader() {
        val (sdk, reading) = payOnThePhone(Flags(true, true, false, false, false))

        settle { sdk.tipScreens().any { it is TipPercentageFragment && it.isResumed } }
        sdk.findViewById<View>(tipping.R.id.ic_accessibility)!!.performClick()
        fun sheet() = sdk.tipScreens().firstOrNull { it.tag == "AccessibilityBottomSheet" }
        settle { sheet()?.view != null }
        sheet()!!.requireView().findViewById<View>(tipping.R.id.high_contrast_button).performClick()
        // The reader offers its high-contrast themes: the second one is chosen.
        fun theme() = sdk.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<ContrastModeFragment>()
            .firstOrNull { it.isResumed }?.requireView()?.findViewById<android.view.ViewGroup>(cardreader.feature.ViewIds.contrastOption2)?.getChildAt(0)
        settle { theme() != null }
        theme()!!.performClick()
        // The reader takes the payment up again in that mode (and asks for the tip again).
        fun mode() = reading()?.transaction?.details
        settle { mode() is app.cardpayment.AccessibilityMode.HighContrast }
        assertEquals(ContrastTheme.values()[1], (mode() as app.cardpayment.AccessibilityMode.HighContrast).config)
    }
}
