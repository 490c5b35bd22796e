package readerui

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.reader.ui.BluetoothEnableFragment
import app.reader.ui.MainFragment
import app.reader.ui.ReaderListFragment
import cardreader.feature.ViewIds
import com.torlatro.sdk.ui.TorlatroActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.CardReaderFeatureStandIn

/** R1: the reader settings screen the app opens (MainFragment.settingsIntent) runs in the SDK's screen host. */
@RunWith(RobolectricTestRunner::class)
class ReaderuiSettingsTest {

    /** The settings screen and the step screen it shows now. */
    private fun screens(activity: TorlatroActivity): List<Fragment> {
        val main = activity.supportFragmentManager.fragments.flatMap { f -> listOf(f) + f.childFragmentManager.fragments }
            .filterIsInstance<MainFragment>().firstOrNull() ?: return emptyList()
        return listOf<Fragment>(main) + main.childFragmentManager.fragments
    }

    /** Runs the main looper until [done] holds (or 10 s pass). */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /**
     * With Bluetooth off the SDK's requirements screen asks for it first: its button opens the system's request, the user allows it
     * and Bluetooth comes on; the settings list the account's models. Bluetooth off again, pairing a model asks for it first.
     */
    @Test
    fun settingsListTheAccountsReaderModelsAndPairingAModelAsksForBluetoothFirst() {
        CardReaderFeatureStandIn.start()
        CardReaderFeatureStandIn.bluetooth(false)
        val intent = MainFragment.settingsIntent(RuntimeEnvironment.getApplication())
        val host = Robolectric.buildActivity(TorlatroActivity::class.java, intent).setup()
        val activity = host.get()
        CardReaderFeatureStandIn.allowBluetooth(activity)
        idleUntil { screens(activity).any { it is ReaderListFragment } }
        val list = screens(activity).filterIsInstance<ReaderListFragment>().single()
        val adapter = list.requireView().findViewById<RecyclerView>(ViewIds.recyclerView).adapter!!
        // Header, the two models the account's config supports, and the buy-a-reader button.
        assertEquals(4, adapter.itemCount)
        CardReaderFeatureStandIn.bluetooth(false)
        val row = adapter.createViewHolder(list.requireView().findViewById(ViewIds.recyclerView), adapter.getItemViewType(1))
        adapter.bindViewHolder(row, 1)
        row.itemView.performClick()
        // Bluetooth is off on this device, so pairing starts by asking to turn it on.
        idleUntil { screens(activity).any { it is BluetoothEnableFragment } }
        assertTrue(screens(activity).joinToString { it.javaClass.simpleName }, screens(activity).any { it is BluetoothEnableFragment })
        assertFalse(activity.isFinishing)
        CardReaderFeatureStandIn.stop()
    }
}
