package app.dongle

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import android.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.cyridor.dispatch.activity.MainPreferenceActivity
import com.cyridor.dispatch.x.R
import com.cyridor.dongle.service.DongleService
import driver2.SignedInDriverTest
import driver.rpc.ServiceBinder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import standin.bluetooth.ObdDongleStandIn
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class TaximeterDongleTest : SignedInDriverTest() {
    private val address = "66:55:44:33:22:11"
    private lateinit var dongle: BluetoothDevice
    private lateinit var service: DongleService

    @Before
    fun pairDongle() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        dongle = ShadowBluetoothDevice.newInstance(address)
        shadowOf(dongle).setName("OBD Dongle")
        shadowOf(adapter).setBondedDevices(setOf(dongle))
        service = Robolectric.setupService(DongleService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, DongleService::class.java), service.onBind(null))
    }

    /** T4 from the settings screen: the paired dongle picked in its scan dialog is stored, connected and read. */
    @Test
    fun pickPairedDongleFromTheSettingsScreen() {
        // Robolectric hands out one RFCOMM socket: the OBD dongle stand-in sits on its far end
        val socket = dongle.createRfcommSocketToServiceRecord(UUID.randomUUID())
        ObdDongleStandIn(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder, 6)
        val settings = Robolectric.buildActivity(MainPreferenceActivity::class.java).setup().get()
        @Suppress("DEPRECATION")
        val entry = settings.findPreference(settings.getString(R.string.pref_main_key_dongle))
        entry.onPreferenceClickListener.onPreferenceClick(entry)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as DongleScanDialog
        val list = dialog.findViewById<RecyclerView>(R.id.dialog_dongle_scan_list)
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // "None" first, then the paired dongle
        assertEquals(2, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("OBD Dongle", row.findViewById<TextView>(R.id.item_dongle_scan_name).text)
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!dialog.isShowing)
        assertEquals(address, PreferenceManager.getDefaultSharedPreferences(app).getString("dongle_addr", null))
        assertEquals("OBD Dongle", entry.summary)
        // the settings' broadcast reaches DongleExecutor, whose periodic reader connects the dongle
        val end = System.currentTimeMillis() + 30_000
        while (!socket.isConnected && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertTrue(socket.isConnected)
        assertEquals(listOf(address), (service.onBind(null) as ServiceBinder).service.pendingIds)
    }

    /** T4: the dongle service's scan for a dongle that never advertises stops after the service's timeout (500 ms). */
    @Test
    fun aScanForADongleThatNeverAdvertisesStops() {
        val scans = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        service.declineOffer("11:22:33:44:55:66", UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID()) {}
        val end = System.nanoTime() + 10_000_000_000
        while (scans.scanCallbacks.isEmpty() && System.nanoTime() < end) Thread.sleep(20)
        assertEquals(1, scans.scanCallbacks.size)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        while (scans.scanCallbacks.isNotEmpty() && System.nanoTime() < end) Thread.sleep(20)
        assertTrue(scans.scanCallbacks.isEmpty())
    }

    /** T4: the scan dialog cancelled before the dongle service has answered closes, and nothing is stored. */
    @Test
    fun cancelTheScanDialogAtOnce() {
        val settings = Robolectric.buildActivity(MainPreferenceActivity::class.java).setup().get()
        @Suppress("DEPRECATION")
        val entry = settings.findPreference(settings.getString(R.string.pref_main_key_dongle))
        entry.onPreferenceClickListener.onPreferenceClick(entry)
        val dialog = ShadowDialog.getLatestDialog() as DongleScanDialog
        dialog.findViewById<Button>(R.id.dialog_dongle_paired_cancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!dialog.isShowing)
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("dongle_addr", null))
    }
}
