package readerui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.reader.ui.MainFragment
import app.reader.ui.ReaderConfirmFragment
import app.reader.ui.ReaderFragment
import app.reader.ui.ReaderInfoFragment
import app.reader.ui.ReaderListFragment
import cardreader.feature.ViewIds
import com.cyridor.dispatch.activity.MainPreferenceActivity
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.DriverApp
import com.torlatro.sdk.ui.TorlatroActivity
import driver2.mainMenu
import driver2.tapMenuItem
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import payment.state.fifthUuid
import sdk.CardReaderFeatureStandIn
import standin.bluetooth.CardReaderV2StandIn

/** Runs the main looper, its clock moving on (the links' timers run on it), until [done] holds or [millis] pass. */
fun settle(millis: Long = 60000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/** The list's row [index], bound. */
fun row(list: RecyclerView, index: Int) = list.adapter!!.createViewHolder(list, list.adapter!!.getItemViewType(index)).also { list.adapter!!.bindViewHolder(it, index) }.itemView

/** The reader screen the host shows now. */
fun TorlatroActivity.readerScreens(): List<Fragment> = supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
    .filterIsInstance<MainFragment>().firstOrNull()?.childFragmentManager?.fragments ?: emptyList()

inline fun <reified T : Fragment> TorlatroActivity.awaitScreen(): T {
    settle { readerScreens().any { it is T } }
    return readerScreens().filterIsInstance<T>().firstOrNull() ?: throw AssertionError("shows ${readerScreens()}")
}

/** The V2 reader at [address], advertising its service and name over LE; [standIn] behind each link the app makes to it. */
class AdvertisingV2Reader(val standIn: CardReaderV2StandIn, val address: String = "00:11:22:33:44:99") {
    val device get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val seen = ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, 17, 7) + ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(fifthUuid.leastSignificantBits).putLong(fifthUuid.mostSignificantBits).array() + byteArrayOf(10, 9) + "Acme 0099".toByteArray()), -50, 0L)

    fun advertise() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen) }

    /** The app's [links]th LE link to the reader is made (the reader advertising until then). */
    fun linkUp(links: Int) {
        settle { advertise(); shadowOf(device).bluetoothGatts.size >= links }
        val gatt = shadowOf(shadowOf(device).bluetoothGatts.last())
        gatt.addDiscoverableService(standIn.service)
        gatt.setGattCallback(standIn.attach(shadowOf(device).bluetoothGatts.last(), gatt.gattCallback))
        gatt.notifyConnection(address)
    }
}

/**
 * Settings -> Card readers, as a user pairs a V2 reader: the account (signed in at [backend]'s account server) lists its models, the
 * V2 one is picked (Bluetooth allowed first, as the screens ask), the advertising [reader] is picked in the scan and the code the app
 * shows is confirmed on the reader (the account with [betaFeatures]). The reader screens' host (each screen opened kept among the
 * feature's open screens), the paired reader listed.
 */
fun pairAV2ReaderFromTheSettings(app: DriverApp, backend: String, reader: AdvertisingV2Reader, betaFeatures: List<String> = emptyList()): ActivityController<TorlatroActivity> {
    CardReaderFeatureStandIn.backend = backend
    CardReaderFeatureStandIn.start(betaFeatures)
    val main = mainMenu(app).also { CardReaderFeatureStandIn.screens += it }.get()
    main.tapMenuItem(R.string.Settings)
    val settings = Robolectric.buildActivity(MainPreferenceActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup()
        .also { CardReaderFeatureStandIn.screens += it }.get()
    @Suppress("DEPRECATION") val readers = settings.findPreference(settings.getString(R.string.pref_main_key_torlatro_settings))
    readers.onPreferenceClickListener.onPreferenceClick(readers)
    val controller = Robolectric.buildActivity(TorlatroActivity::class.java, shadowOf(settings).nextStartedActivity).setup()
        .also { CardReaderFeatureStandIn.screens += it }
    val host = controller.get()
    CardReaderFeatureStandIn.allowBluetooth(host)
    row(host.awaitScreen<ReaderListFragment>().requireView().findViewById(ViewIds.recyclerView), 1).performClick()
    val found = host.awaitScreen<ReaderFragment>().requireView().findViewById<RecyclerView>(cardreader.feature.R.id.recycler_view)
    settle { reader.advertise(); (found.adapter?.itemCount ?: 0) > 2 }
    row(found, 1).performClick()
    reader.linkUp(1)
    val code = host.awaitScreen<ReaderConfirmFragment>().requireView().findViewById<TextView>(cardreader.feature.R.id.text_code)
    settle { code.text.isNotEmpty() && reader.standIn.checkValue >= 0 }
    check(reader.standIn.checkValue == code.text.toString().filter { it.isDigit() }.toInt())
    reader.standIn.confirmCheckValue()
    host.awaitScreen<ReaderInfoFragment>()
    return controller
}
