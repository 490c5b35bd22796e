package readerui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.reader.ui.MainFragment
import app.reader.ui.ReaderFragment
import androidx.lifecycle.ViewModelProvider
import app.observable.Observer
import app.reader.ui.ReaderConfirmFragment
import app.reader.ui.ReaderDetailFragment
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import app.reader.ui.ReaderInfoFragment
import app.reader.ui.ReaderSelectionViewModel
import reader.viewmodel.ReaderState
import app.reader.ui.ReaderListFragment
import app.reader.ui.ReaderResultFragment
import cardreader.feature.ViewIds
import com.cyridor.dispatch.activity.MainPreferenceActivity
import com.cyridor.dispatch.x.R
import com.torlatro.sdk.ui.TorlatroActivity
import com.cyridor.driver.payment.card.CardInHandActivity
import driver2.SignedInDriverTest
import driver2.openMainMenu
import driver2.tapMenuItem
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import payment.state.fifthUuid
import sdk.CardReaderFeatureStandIn
import standin.bluetooth.CardReaderV2StandIn
import standin.payment.CardPaymentBackendStandIn
import app.connection.ConnectionState
import android.app.Notification
import androidx.work.WorkManager
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateController
import context.factory.KeyTag
import context.factory.Keys
import org.junit.Assert.assertTrue
import app.connection.Timing
import standin.bluetooth.CardReaderV1StandIn
import app.payment3.CardReaderPayment.PaymentEventState
import standin.dispatch.DispatchServerStandIn
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import sdk.tipScreens

/** R1-R4 from the start: Settings -> Card readers -> the SDK's reader screens pair a V2 reader (the stand-in), list and forget it; the readers manager keeps it connected; it is configured from the backend and updated; a V1 reader is paired over Bluetooth Classic (scan, bond, classic link), kept connected, updated and forgotten; S3: a finished job's fare is paid by card on the paired reader. */
@RunWith(RobolectricTestRunner::class)
class ReaderPairingStartTest : SignedInDriverTest() {
    override fun prepare(server: DispatchServerStandIn) {
        offerCardPayments(server)
    }

    /**
     * S3 from the program's start: a finished job (JobController.completeJob) opens the cashier; the driver takes the fare to the
     * payments and chooses the card (the company's card-present processor is the SDK): card in hand starts the SDK's payment screen
     * for the fare, it runs on the paired reader, the card is inserted, read and approved, and the result goes back to the cashier.
     * S4: with tipping on (S5) the V2 reader asks the customer for the tip: the $3.00 entered on it goes to the backend with the fare.
     * Started while the reader is away, the payment waits for it: the rest runs once it is back ([paid]).
     */
    private fun aFinishedJobsFareIsPaidByCard(): () -> Unit {
        // S7: the tester points the attempt report at the backend stand-in (its setting)
        app.getSharedPreferences("server_settings", 0).edit().putString("attempt_report_server", backend.url.trimEnd('/')).commit()
        tipping(on = true)
        standIn.tip = 300
        val card = aFinishedJobPaidByCard()
        val toSdk = shadowOf(card.get()).nextStartedActivityForResult.intent
        val sdk = Robolectric.buildActivity(TorlatroActivity::class.java, toSdk).setup()
        val payment = ViewModelProvider(sdk.get())[com.torlatro.sdk.feature.cardreader.ui.payment.PaymentViewModel::class.java]
        settle { payment.state.value is PaymentEventState.ConnectReaderEvent }
        assertTrue(payment.state.value is PaymentEventState.ConnectReaderEvent)
        return { paid(card, toSdk, sdk, payment) }
    }

    private fun paid(card: ActivityController<CardInHandActivity>, toSdk: android.content.Intent,
                     sdk: ActivityController<TorlatroActivity>, payment: com.torlatro.sdk.feature.cardreader.ui.payment.PaymentViewModel, fares: Int = 1) {
        settle { payment.state.value is PaymentEventState.PresentCardEvent }
        standIn.insertCard()
        settle { sdk.get().isFinishing }
        standIn.removeCard()
        assertEquals(List(fares) { 2800L }, standIn.amounts)
        assertEquals(List(fares) { 2800L }, backend.payments.values.map { it.amount })
        // the charged amount goes back to the cashier: the tip over the fare
        assertEquals(-3000L, backToTheCashier(card, toSdk, sdk))
    }

    /** The SDK's screen, finished, hands its result to the card-in-hand screen, which goes back to the cashier: the fare's balance due. */
    private fun backToTheCashier(card: ActivityController<CardInHandActivity>, toSdk: android.content.Intent, sdk: ActivityController<TorlatroActivity>): Long {
        shadowOf(card.get()).receiveResult(toSdk, shadowOf(sdk.get()).resultCode, shadowOf(sdk.get()).resultIntent)
        sdk.pause().stop().destroy()
        card.pause().resume()
        return app.cashierPaymentManager.getSession(card.get().intent.getLongExtra("job_id", 0)).findClient(card.get().intent.getLongExtra("client_id", 0)).balanceDue
    }

    /**
     * S3 again in the same run: the approved payment left the reader (its machine ends it detached, and the readers manager connects
     * the reader again) and the customer took the card out; the next fare, which the backend declines, goes to the reader: the
     * reader's cancel ends it, the payment screen shows the failure, its close button ends the screen and the cashier is told.
     */
    private fun aDeclinedFareIsShownAndTheCashierTold() {
        backend.limit = 0
        linkUp(4)
        val card = aFinishedJobPaidByCard()
        val toSdk = shadowOf(card.get()).nextStartedActivityForResult.intent
        val sdk = Robolectric.buildActivity(TorlatroActivity::class.java, toSdk).setup()
        val payment = ViewModelProvider(sdk.get())[com.torlatro.sdk.feature.cardreader.ui.payment.PaymentViewModel::class.java]
        settle { payment.state.value is PaymentEventState.PresentCardEvent }
        standIn.insertCard()
        val close = { sdk.get().findViewById<android.view.View>(ViewIds.errorCloseButton)?.takeIf { it.isShown } }
        settle { close() != null }
        assertTrue(payment.state.value is PaymentEventState.FailedEvent)
        assertEquals(listOf(2800L, 2800L), standIn.amounts)
        assertEquals(1027, standIn.received.last { it == 1026 || it == 1027 })
        close()!!.performClick()
        settle { sdk.get().isFinishing }
        shadowOf(card.get()).receiveResult(toSdk, shadowOf(sdk.get()).resultCode, shadowOf(sdk.get()).resultIntent)
        sdk.pause().stop().destroy()
        card.pause().resume()
        assertTrue(card.get().isFinishing)
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(card.get()).resultCode)
        assertTrue(app.cashierPaymentManager.getSession(card.get().intent.getLongExtra("job_id", 0)).findClient(card.get().intent.getLongExtra("client_id", 0)).didPaymentTypeFail())
        backend.limit = Long.MAX_VALUE
    }

    /** S3 a third time in the run: the customer takes the declined card out; the reader is back to ready and the next fare is approved. */
    private fun aThirdFareIsPaid() {
        standIn.removeCard()
        val card = aFinishedJobPaidByCard()
        val toSdk = shadowOf(card.get()).nextStartedActivityForResult.intent
        val sdk = Robolectric.buildActivity(TorlatroActivity::class.java, toSdk).setup()
        paid(card, toSdk, sdk, ViewModelProvider(sdk.get())[com.torlatro.sdk.feature.cardreader.ui.payment.PaymentViewModel::class.java], fares = 3)
    }

    /**
     * S5: the SDK's tipping settings screen (its public call, as a host app opens it): tipping switched [on] with tips as an amount, or
     * off. The screen draws each state a moment after it changes, so each step waits for it.
     */
    private fun tipping(on: Boolean) {
        val intent = com.torlatro.sdk.features.ActionUtils.show(CardReaderAction.TippingSettings("https://example.invalid/tipping"), app)
        val screen = Robolectric.buildActivity(TorlatroActivity::class.java, intent).setup()
        val settings = ViewModelProvider(screen.get())[terminal.tipping.TippingSettingsViewModel::class.java]
        fun shown() = settings.state.value as? terminal.tipping.TippingSettingsViewModel.ViewState.Available
        fun view(id: Int) = screen.get().findViewById<android.view.View>(id)
        settle { shown() != null && view(ViewIds.progress).visibility == android.view.View.GONE }
        settle(1000) { false } // the driver reads the screen before tapping: its switch's own echoes of the state are in by then
        if ((view(ViewIds.tippingSwitch) as android.widget.Checkable).isChecked != on) view(ViewIds.tippingSwitch).performClick()
        settle { shown()?.isTippingEnabled == on && (!on || view(ViewIds.tippingStyleAmount).isEnabled) }
        if (on) view(ViewIds.tippingStyleAmount).performClick()
        settle { shown()?.isTippingEnabled == on && (!on || shown()?.activeStyle is gratuity.AmountTiming.CustomTipSelection) }
        assertEquals(on, shown()?.isTippingEnabled)
        screen.pause().stop().destroy()
    }

    /** The texts [view] shows. */
    private fun texts(view: android.view.View): List<String> = (view as? TextView)?.let { listOf(it.text.toString()) }
        ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { texts(group.getChildAt(it)) } } ?: emptyList()

    /**
     * S7: each payment's attempt (approved, declined, approved) was stored as it ended; the periodic upload work (UploadWork, as the
     * system runs it) posts them to the attempt report that the tester's setting names: the backend stand-in.
     */
    private fun theAttemptsAreUploaded() {
        analytics.dispatch.EventUploader.create(app).start()
        settle { backend.attempts.size >= 3 }
        assertEquals(listOf("Completed", "BackendError TRANSACTION_DECLINED", "Completed"), backend.attempts.map { it.getString("outcome") })
    }

    private fun screens(activity: TorlatroActivity): List<Fragment> {
        val main = activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
            .filterIsInstance<MainFragment>().firstOrNull() ?: return emptyList()
        return main.childFragmentManager.fragments
    }

    /** Runs the main looper, its clock moving on (the link's timers run on it), until [done] holds or [millis] pass. */
    private fun settle(millis: Long = 60000, done: () -> Boolean) { // generous: a loaded machine once took over 20 s to list the scan
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** The list's row [index], bound. */
    private fun row(list: RecyclerView, index: Int) = list.adapter!!.createViewHolder(list, list.adapter!!.getItemViewType(index)).also { list.adapter!!.bindViewHolder(it, index) }.itemView

    private inline fun <reified T : Fragment> TorlatroActivity.awaitScreen(): T {
        settle { screens(this).any { it is T } }
        return screens(this).filterIsInstance<T>().firstOrNull() ?: throw AssertionError("shows ${screens(this)}")
    }

    /** The reader's LE advertisement: its service UUID and its name. */
    private fun advertisement(address: String, name: String): ScanResult {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(fifthUuid.leastSignificantBits).putLong(fifthUuid.mostSignificantBits).array()
        val record = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        return ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), ScanRecord.parseFromBytes(record), -50, 0L)
    }

    private val standIn = CardReaderV2StandIn()
    private val backend = CardPaymentBackendStandIn()
    private val shown = AtomicReference<ReaderState.ReaderStateEvent>()
    private val progress = java.util.concurrent.CopyOnWriteArrayList<Double>()
    private val device get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99")
    private val leScanner get() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)

    /** The reader advertises (until it is connected). */
    private fun advertise() = leScanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(device.address, "Acme 0099")) }

    /** The app's newest LE link to the reader is made; the stand-in reader is behind it. */
    private fun linkUp(links: Int) {
        settle { advertise(); shadowOf(device).bluetoothGatts.size >= links }
        val gatt = shadowOf(shadowOf(device).bluetoothGatts.last())
        gatt.addDiscoverableService(standIn.service)
        gatt.setGattCallback(standIn.attach(shadowOf(device).bluetoothGatts.last(), gatt.gattCallback))
        gatt.notifyConnection(device.address)
    }

    @After
    fun stop() {
        backend.close()
        CardReaderFeatureStandIn.stop()
    }

    /** Settings -> Card readers -> a V2 reader paired and listed: the reader screens' host. */
    private fun pairFromTheSettings(): TorlatroActivity {
        CardReaderFeatureStandIn.backend = backend.url
        CardReaderFeatureStandIn.start()
        CardReaderFeatureStandIn.bluetooth(false)
        val main = openMainMenu(app)
        main.tapMenuItem(R.string.Settings)
        val settings = Robolectric.buildActivity(MainPreferenceActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        @Suppress("DEPRECATION")
        val readers = settings.findPreference(settings.getString(R.string.pref_main_key_torlatro_settings))
        readers.onPreferenceClickListener.onPreferenceClick(readers)
        val host = Robolectric.buildActivity(TorlatroActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val screens = ViewModelProvider(host)[ReaderSelectionViewModel::class.java]
        screens.state.addObserver(Observer {
            shown.set(it)
            ((it as? ReaderState.ReaderStateEvent.ReaderInfoEvent)?.readers?.singleOrNull() as? ConnectionState.Connected)
                ?.let { reader -> (reader.link as? Timing.Interval)?.let { link -> progress.add(link.ratio) } }
        })

        // Bluetooth is off: the SDK asks for it first, and the user allows it; the account's models: the V2 reader is picked, the screens scan
        CardReaderFeatureStandIn.allowBluetooth(host)
        val list = host.awaitScreen<ReaderListFragment>()
        val models = list.requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        row(models, 1).performClick()
        val scan = host.awaitScreen<ReaderFragment>()
        settle { leScanner.scanCallbacks.isNotEmpty() }
        val found = scan.requireView().findViewById<RecyclerView>(cardreader.feature.R.id.recycler_view)
        settle { advertise(); (found.adapter?.itemCount ?: 0) > 2 }
        assertEquals(3, found.adapter!!.itemCount)

        // picked: the app opens the reader's LE link; the stand-in reader is behind it
        row(found, 1).performClick()
        linkUp(1)

        // the app shows the check value the reader shows, and it is confirmed on the reader
        val code = host.awaitScreen<ReaderConfirmFragment>().requireView().findViewById<TextView>(cardreader.feature.R.id.text_code)
        settle { code.text.isNotEmpty() && standIn.checkValue >= 0 }
        assertEquals(standIn.checkValue, code.text.toString().filter { it.isDigit() }.toInt())
        standIn.confirmCheckValue()
        host.awaitScreen<ReaderResultFragment>()

        // the result screen closes itself: the paired reader is listed
        host.awaitScreen<ReaderInfoFragment>()
        val listed = shown.get() as ReaderState.ReaderStateEvent.ReaderInfoEvent
        assertEquals(listOf(device.address), listed.readers.map { it.id })
        return host
    }

    /** One pairing a JVM: the card-reader feature (built once) keeps the first test's Bluetooth scanner. */
    @Test
    fun aV2ReaderIsPairedFromTheSettingsKeptConnectedAndForgotten() {
        backend.configurationDown = true
        backend.softwareUpdate = true
        val host = pairFromTheSettings()
        val notified = java.util.concurrent.CopyOnWriteArrayList<UpdateController.UpdateState>()
        Keys.INSTANCE.resolve(KeyTag(UpdateController::class.java), null).state.addObserver(Observer { notified += it })
        // R3: the backend cannot give the configuration: the reader is left not configured (its state is not read)
        val retryAt = android.os.SystemClock.uptimeMillis() + 25000
        settle { android.os.SystemClock.uptimeMillis() > retryAt }
        assertEquals(0, standIn.cardPresenceRequests)
        // the configurator retries it (30 s after the failure): configured from the backend's conversation (datecs/config), stored, and the reader's state is read
        backend.configurationDown = false
        settle { standIn.cardPresenceRequests == 1 }
        assertEquals(1, backend.configured.size)

        // R4: the configuration offers a software update: the reader answers the update's descriptor command and prepares its reset,
        // the backend sends the firmware, each step goes to the reader while the reader's link shows the update's progress, then the
        // reader reboots and the backend gets the report of the steps' answers
        settle { backend.updateRequests.size == 2 }
        assertEquals(listOf(0x0D10, 0x0D01, 0x0D01, 0x0D01, 0x0D11), standIn.received.filter { it and 0xFF00 == 0x0D00 })
        assertEquals(3, backend.updateRequests[1].getJSONArray("RESPONSE_PAYLOADS").length())
        // (the screens show the newest state: under load one step may pass unseen)
        assertTrue(progress.distinct().let { it.size > 1 && it == it.sorted() && listOf(0.0, 100.0 / 3, 200.0 / 3).containsAll(it) })
        // the reset rebooted the reader into its new firmware: the update connects it again, and it is configured anew
        linkUp(2)
        settle { backend.configured.size == 2 && standIn.cardPresenceRequests == 2 }
        assertEquals(2, backend.configured.size)
        // the update notification (the update controller and its worker) showed the progress
        val shownProgress = notified.filterIsInstance<UpdateController.UpdateState.Notify>().map { it.notification.build().extras.getInt(Notification.EXTRA_PROGRESS) }
        assertEquals(listOf(0, 34, 67), shownProgress.distinct().take(3))
        // the reader left its link to reboot: the update ended well, its notification hidden and no failure shown
        settle { notified.last() is UpdateController.UpdateState.Idle }
        assertTrue(notified.last() is UpdateController.UpdateState.Idle)
        assertEquals(null, shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(-14125123))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("work_name_update_notification").get()
        assertTrue(work.isNotEmpty())

        // R2: the link drops; the readers manager connects the reader again, the reader takes the key stored at pairing and is asked its info on the encrypted link; the stored configuration serves
        shadowOf(shadowOf(device).bluetoothGatts.last()).notifyDisconnection(device.address)
        // S3: meanwhile a fare's card payment starts: no reader is connected, it asks for one and goes on with the reader once it is back
        val paying = aFinishedJobsFareIsPaidByCard()
        linkUp(3)
        settle { standIn.cardPresenceRequests >= 3 }
        assertTrue(standIn.cardPresenceRequests >= 3)
        assertEquals(2, backend.configured.size)
        assertEquals(5, standIn.received.count { it and 0xFF00 == 0x0D00 })
        paying()
        aDeclinedFareIsShownAndTheCashierTold()
        aThirdFareIsPaid()
        theAttemptsAreUploaded()

        // R1: its row opens its details (its [firmware] among them); their forget button, confirmed, forgets it: the screens go back to the models
        val forget = { firmware: String? ->
            row(host.awaitScreen<ReaderInfoFragment>().requireView().findViewById(ViewIds.recyclerView), 1).performClick()
            val details = host.awaitScreen<ReaderDetailFragment>().requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
            settle { (details.adapter?.itemCount ?: 0) > 0 }
            firmware?.let { version -> assertTrue((0 until details.adapter!!.itemCount).any { version in texts(row(details, it)) }) }
            row(details, 0).findViewById<android.view.View>(ViewIds.actionButton).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            host.awaitScreen<ReaderListFragment>()
        }
        forget(null)

        // R1 and R2 on a V1 reader: its model's row scans over Bluetooth Classic; the reader is found, picked, bonded and connected
        // over the classic link, its info read: it is listed, configured from the backend (which offers it a software update) and its state read
        backend.softwareUpdate = true
        val v1 = CardReaderV1StandIn().also { payment.state.pairedClassicReader("00:11:22:33:44:88", it, bonded = false) }
        row(host.awaitScreen<ReaderListFragment>().requireView().findViewById(ViewIds.recyclerView), 2).performClick()
        // the screens ask for the reader powered on, then in its pair mode: each confirmed
        for (step in listOf(ReaderState.ReaderStateEvent.PowerOnEvent::class, ReaderState.ReaderStateEvent.PairModeEvent::class)) {
            val button = { screens(host).firstOrNull()?.view?.findViewById<android.view.View>(cardreader.feature.R.id.scene_action_button) }
            settle { step.isInstance(shown.get()) && button()?.hasOnClickListeners() == true }
            button()!!.performClick()
        }
        val v1Scan = host.awaitScreen<ReaderFragment>().requireView().findViewById<RecyclerView>(cardreader.feature.R.id.recycler_view)
        val v1Device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88")
        shadowOf(v1Device).setName("zalsaVel 0088")
        shadowOf(v1Device).setBluetoothClass(android.bluetooth.BluetoothClass(0x1f00))
        settle { app.sendBroadcast(android.content.Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND).putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, v1Device)); (v1Scan.adapter?.itemCount ?: 0) > 2 }
        // picked: the discovery the app cancels ends, the app bonds the reader
        row(v1Scan, 1).performClick()
        settle { app.sendBroadcast(android.content.Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)); v1Device.bondState == android.bluetooth.BluetoothDevice.BOND_BONDED }
        host.awaitScreen<ReaderInfoFragment>()
        assertEquals(listOf("00:11:22:33:44:88"), (shown.get() as ReaderState.ReaderStateEvent.ReaderInfoEvent).readers.map { it.id })
        settle { v1.received.contains(258) }
        assertEquals(listOf(257), v1.received.take(1))
        assertEquals(3, backend.configured.size)
        // R4 on V1: the update runs: the backend's steps and the reset go to the reader, the steps' answers are reported; the reset
        // reboots it, its classic link is tried again 10 s after it closed: it runs the new firmware and is configured anew
        settle { backend.configured.size == 4 && v1.received.count { it == 258 } == 2 }
        assertEquals(listOf(0x0D10, 0x0D01, 0x0D01, 0x0D01, 0x0D11), v1.received.filter { it and 0xFF00 == 0x0D00 })
        assertEquals(4, backend.updateRequests.size)
        // S3 on V1 with tipping off (S5's switch): a fare's card payment on the V1 reader asks for no tip; the fare goes to the reader, the backend approves and finalizes it; the SDK.s screen shows the result and the cashier.s fare is paid
        tipping(on = false)
        val card = aFinishedJobPaidByCard()
        val toSdk = shadowOf(card.get()).nextStartedActivityForResult.intent
        val sdk = Robolectric.buildActivity(TorlatroActivity::class.java, toSdk).setup()
        val payment = ViewModelProvider(sdk.get())[com.torlatro.sdk.feature.cardreader.ui.payment.PaymentViewModel::class.java]
        // the card goes in (the reader's notice, then its read): the backend approves and finalizes it, the SDK's screen shows the result
        settle { payment.state.value is PaymentEventState.CompletedEvent && backend.payments.values.any { it.amount == 2500L && it.finalized } }
        assertTrue(payment.state.value is PaymentEventState.CompletedEvent)
        assertEquals(listOf(2500L), v1.amounts)
        assertTrue(backend.payments.values.any { it.amount == 2500L && it.finalized } && 1029 !in v1.received)
        // the payment ended detached from the reader: its classic link is closed and made again, the reader (the card still in it)
        // asked its card presence and shown "waiting for amount"; the customer takes the card out: the reader is ready again. The
        // screen hands the approval back: the cashier's fare is paid
        settle { v1.received.count { it == 258 } > 2 && v1.received.last() == 1281 }
        v1.removeCard()
        settle { sdk.get().isFinishing }
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(sdk.get()).resultCode)
        assertEquals(0L, backToTheCashier(card, toSdk, sdk))
        // S3/S4 a second fare on the V1 reader, tipping on: the SDK's tip screen; its "No" goes on to the payment, approved on the
        // reader and paid at the cashier
        tipping(on = true)
        val second = aFinishedJobPaidByCard()
        val toSecond = shadowOf(second.get()).nextStartedActivityForResult.intent
        val secondSdk = Robolectric.buildActivity(TorlatroActivity::class.java, toSecond).setup()
        val no = { secondSdk.get().tipScreens().firstNotNullOfOrNull { it.view?.findViewById<android.view.View>(res.R.id.no_button)?.takeIf { b -> b.isShown } } }
        settle { no() != null }
        no()!!.performClick()
        settle { secondSdk.get().isFinishing }
        assertEquals(listOf(2500L, 2500L), v1.amounts)
        assertEquals(2, backend.payments.values.count { it.amount == 2500L && it.finalized })
        assertEquals(0L, backToTheCashier(second, toSecond, secondSdk))
        // its details show the new firmware
        forget("5.6.7.9")
    }
}
