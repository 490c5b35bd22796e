package readerui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.reader.ui.BluetoothEnableFragment
import app.reader.ui.MainFragment
import app.reader.ui.ReaderFragment
import androidx.lifecycle.ViewModelProvider
import app.observable.Observer
import app.reader.ui.ReaderConfirmFragment
import app.reader.ui.ReaderInfoFragment
import app.reader.ui.ReaderSelectionViewModel
import app.cardreader.session.ReaderController
import reader.viewmodel.ReaderState
import app.reader.ui.ReaderListFragment
import app.reader.ui.ReaderResultFragment
import cardreader.feature.ViewIds
import com.cyridor.dispatch.activity.MainPreferenceActivity
import com.cyridor.dispatch.x.R
import com.torlatro.sdk.ui.TorlatroActivity
import driver2.SignedInDriverTest
import driver2.openMainMenu
import driver2.tapMenuItem
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import payment.state.fifthUuid
import sdk.CardReaderFeatureStandIn
import standin.bluetooth.CardReaderV2StandIn
import standin.payment.CardPaymentBackendStandIn

/** A driver signed in who pairs a V2 reader (the stand-in) from the settings: Settings -> Card readers -> the SDK's reader screens. */
abstract class PairedReaderTest : SignedInDriverTest() {

    internal fun screens(activity: TorlatroActivity): List<Fragment> {
        val main = activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
            .filterIsInstance<MainFragment>().firstOrNull() ?: return emptyList()
        return main.childFragmentManager.fragments
    }

    /** Runs the main looper, its clock moving on (the link's timers run on it), until [done] holds or [millis] pass. */
    internal fun settle(millis: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    internal inline fun <reified T : Fragment> TorlatroActivity.awaitScreen(): T {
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

    /** Turns Bluetooth on or off, and the system says so (its broadcast, which the feature's Bluetooth controller takes). */
    private fun bluetooth(on: Boolean) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)
        app.sendBroadcast(android.content.Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    internal val standIn = CardReaderV2StandIn()
    internal val backend = CardPaymentBackendStandIn()
    internal lateinit var hostController: ActivityController<TorlatroActivity>
    internal val shown = AtomicReference<ReaderState.ReaderStateEvent>()
    internal val device get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99")
    private val leScanner get() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)

    /** The reader advertises (until it is connected). */
    private fun advertise() = leScanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(device.address, "Reader V2")) }

    /** The app's newest LE link to the reader is made; the stand-in reader is behind it. */
    internal fun linkUp(links: Int) {
        settle { advertise(); shadowOf(device).bluetoothGatts.size >= links }
        val gatt = shadowOf(shadowOf(device).bluetoothGatts.last())
        gatt.addDiscoverableService(standIn.service)
        gatt.setGattCallback(standIn.attach(shadowOf(device).bluetoothGatts.last(), gatt.gattCallback))
        gatt.notifyConnection(device.address)
    }

    /** The reader screens closed; a reader still paired forgotten (the feature outlives the test); Bluetooth off again; the pairing put its crypto provider first process-wide (as on a phone), which the JVM's TLS trust store can't load through. */
    @After
    fun bluetoothOff() {
        java.security.Security.removeProvider("SC")
        backend.close()
        if (::hostController.isInitialized) hostController.pause().stop().destroy()
        val readers = feature.CardReaderFeatureHolder.get()!!.let { it.javaClass.getDeclaredField("stateSource").apply { isAccessible = true }.get(it) as ReaderController }
        val paired = readers.state.javaClass.getDeclaredField("value").apply { isAccessible = true }
        (paired.get(readers.state) as? ReaderController.ReaderState.HasReaders)?.readersByName?.keys?.forEach { readers.dispatch(ReaderController.ReaderEvent.Forget(it)) }
        settle { paired.get(readers.state) !is ReaderController.ReaderState.HasReaders }
        bluetooth(false)
    }

    /** Settings -> Card readers -> a V2 reader paired and listed: the reader screens' host. */
    internal fun pairFromTheSettings(): TorlatroActivity {
        CardReaderFeatureStandIn.backend = backend.url
        CardReaderFeatureStandIn.start()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        val main = openMainMenu(app)
        main.tapMenuItem(R.string.Settings)
        val settings = Robolectric.buildActivity(MainPreferenceActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        @Suppress("DEPRECATION")
        val readers = settings.findPreference(settings.getString(R.string.pref_main_key_torlatro_settings))
        readers.onPreferenceClickListener.onPreferenceClick(readers)
        hostController = Robolectric.buildActivity(TorlatroActivity::class.java, shadowOf(settings).nextStartedActivity).setup()
        val host = hostController.get()
        val screens = ViewModelProvider(host)[ReaderSelectionViewModel::class.java]
        screens.state.addObserver(Observer { shown.set(it) })

        // the account's models: the V2 reader is picked; Bluetooth is off, the screens ask for it, and once on they scan
        val list = host.awaitScreen<ReaderListFragment>()
        val models = list.requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        val row = models.adapter!!.createViewHolder(models, models.adapter!!.getItemViewType(1))
        models.adapter!!.bindViewHolder(row, 1)
        row.itemView.performClick()
        host.awaitScreen<BluetoothEnableFragment>()
        bluetooth(true)
        val scan = host.awaitScreen<ReaderFragment>()
        settle { leScanner.scanCallbacks.isNotEmpty() }
        advertise()
        val found = scan.requireView().findViewById<RecyclerView>(cardreader.feature.R.id.recycler_view)
        settle { (found.adapter?.itemCount ?: 0) > 2 }
        assertEquals(3, found.adapter!!.itemCount)

        // picked: the app opens the reader's LE link; the stand-in reader is behind it
        val reader = found.adapter!!.createViewHolder(found, found.adapter!!.getItemViewType(1))
        found.adapter!!.bindViewHolder(reader, 1)
        reader.itemView.performClick()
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

}
