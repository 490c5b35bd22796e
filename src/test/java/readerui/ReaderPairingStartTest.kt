package readerui

import androidx.recyclerview.widget.RecyclerView
import app.reader.ui.ReaderDetailFragment
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import app.reader.ui.ReaderInfoFragment
import app.reader.ui.ReaderListFragment
import cardreader.feature.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** R1, R2 and R3 from the start: Settings -> Card readers -> the SDK's reader screens pair a V2 reader (the stand-in), list and forget it; the readers manager keeps it connected; it is configured from the backend. */
@RunWith(RobolectricTestRunner::class)
class ReaderPairingStartTest : PairedV2ReaderTest() {

    /** One pairing a JVM: the card-reader feature (built once) keeps the first test's Bluetooth scanner. */
    @Test
    fun aV2ReaderIsPairedFromTheSettingsKeptConnectedAndForgotten() {
        backend.configurationDown = true
        val host = pairFromTheSettings()
        // R3: the backend cannot give the configuration: the reader is left not configured (its state is not read)
        val retryAt = android.os.SystemClock.uptimeMillis() + 25000
        settle { android.os.SystemClock.uptimeMillis() > retryAt }
        assertEquals(0, standIn.cardPresenceRequests)
        // the configurator retries it (30 s after the failure): configured from the backend's conversation (datecs/config), stored, and the reader's state is read
        backend.configurationDown = false
        settle { standIn.cardPresenceRequests == 1 }
        assertEquals(1, backend.configured.size)

        // R2: the link drops; the readers manager connects the reader again, the reader takes the key stored at pairing and is asked its info on the encrypted link; the stored configuration serves
        shadowOf(shadowOf(device).bluetoothGatts.last()).notifyDisconnection(device.address)
        linkUp(2)
        settle { standIn.cardPresenceRequests == 2 }
        assertEquals(2, standIn.cardPresenceRequests)
        assertEquals(1, backend.configured.size)

        // R1: its row opens its details; their forget button, confirmed, forgets it: the screens go back to the models
        val paired = host.awaitScreen<ReaderInfoFragment>().requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        val pairedRow = paired.adapter!!.createViewHolder(paired, paired.adapter!!.getItemViewType(1))
        paired.adapter!!.bindViewHolder(pairedRow, 1)
        pairedRow.itemView.performClick()
        val details = host.awaitScreen<ReaderDetailFragment>().requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        settle { (details.adapter?.itemCount ?: 0) > 0 }
        val readerRow = details.adapter!!.createViewHolder(details, details.adapter!!.getItemViewType(0))
        details.adapter!!.bindViewHolder(readerRow, 0)
        readerRow.itemView.findViewById<android.view.View>(ViewIds.actionButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.awaitScreen<ReaderListFragment>()
    }
}
