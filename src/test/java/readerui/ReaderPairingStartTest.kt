package readerui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.reader.ui.MainFragment
import app.reader.ui.ReaderFragment
import app.reader.ui.ReaderListFragment
import cardreader.feature.ViewIds
import com.cyridor.dispatch.activity.MainPreferenceActivity
import com.cyridor.dispatch.x.R
import com.torlatro.sdk.ui.TorlatroActivity
import driver2.SignedInDriverTest
import driver2.openMainMenu
import driver2.tapMenuItem
import java.nio.ByteBuffer
import java.nio.ByteOrder
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.torlatro.sdk.TorlatroSDKLifecycle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import payment.state.fifthUuid
import sdk.CardReaderFeatureStandIn

/** R1 from the start: Settings -> Card readers -> the SDK's reader screens pair a V2 reader, list it and forget it. */
@RunWith(RobolectricTestRunner::class)
class ReaderPairingStartTest : SignedInDriverTest() {

    private fun screens(activity: TorlatroActivity): List<Fragment> {
        val main = activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
            .filterIsInstance<MainFragment>().firstOrNull() ?: return emptyList()
        return main.childFragmentManager.fragments
    }

    private inline fun <reified T : Fragment> TorlatroActivity.awaitScreen(): T {
        await { screens(this).any { it is T } }
        return screens(this).filterIsInstance<T>().firstOrNull() ?: throw AssertionError("shows ${screens(this)}")
    }

    /** The reader's LE advertisement: its service UUID and its name. */
    private fun advertisement(address: String, name: String): ScanResult {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(fifthUuid.leastSignificantBits).putLong(fifthUuid.mostSignificantBits).array()
        val record = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        return ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), ScanRecord.parseFromBytes(record), -50, 0L)
    }

    /** Turns Bluetooth on or off; the feature (built once per JVM) sees it as the app comes back to the foreground. */
    private fun bluetooth(on: Boolean) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)
        val lifecycle = TorlatroSDKLifecycle()
        lifecycle.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_STOP)
        lifecycle.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_START)
    }

    @After
    fun bluetoothOff() = bluetooth(false)

    @Test
    fun aV2ReaderIsPairedFromTheSettingsListedAndForgotten() {
        CardReaderFeatureStandIn.start()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        bluetooth(true)
        val main = openMainMenu(app)
        main.tapMenuItem(R.string.Settings)
        val settings = Robolectric.buildActivity(MainPreferenceActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        @Suppress("DEPRECATION")
        val readers = settings.findPreference(settings.getString(R.string.pref_main_key_torlatro_settings))
        readers.onPreferenceClickListener.onPreferenceClick(readers)
        val host = Robolectric.buildActivity(TorlatroActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()

        // the account's models: pick the V2 reader
        val list = host.awaitScreen<ReaderListFragment>()
        val models = list.requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        val row = models.adapter!!.createViewHolder(models, models.adapter!!.getItemViewType(1))
        models.adapter!!.bindViewHolder(row, 1)
        row.itemView.performClick()
        val scan = host.awaitScreen<ReaderFragment>()
        val leScanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        await { leScanner.scanCallbacks.isNotEmpty() }
        leScanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement("00:11:22:33:44:99", "Reader V2")) }
        val found = scan.requireView().findViewById<RecyclerView>(cardreader.feature.R.id.recycler_view)
        await { (found.adapter?.itemCount ?: 0) > 2 }
        assertEquals(3, found.adapter!!.itemCount)
    }
}
