package app.gardaria

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import app.meter.Command
import app.meter.MeterMessage
import app.meter.MeterStatus
import app.meter.MeterStatusMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import printer.bluetooth.ConnectionState
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TaximeterGardariaCoreTest {
    @Test
    fun aMeterThatCannotConnectFailsAndEmptyingItsShiftsReportsAnError() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val messages = CopyOnWriteArrayList<MeterMessage>()
        val states = CopyOnWriteArrayList<ConnectionState>()
        val core = GardariaCore("shift-key", true, { messages.add(it) }, { states.add(it) })

        core.connect(context, "00:11:22:33:44:55")
        core.handleCommand(Command(Command.CommandType.EMPTY_SHIFTS))

        val until = System.currentTimeMillis() + 10_000
        while (messages.count { it.type == MeterMessage.MessageType.ERROR } < 2 && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(listOf(ConnectionState.STATE_CONNECTING, ConnectionState.STATE_FAILED), states)
        assertEquals(2, messages.count { it.type == MeterMessage.MessageType.ERROR })
        val status = messages.filterIsInstance<MeterStatusMessage>().map { it.status.status }
        assertEquals(listOf(MeterStatus.MeterState.DISABLED), status)
        assertTrue(core.commands.any { it.type == Command.CommandType.EMPTY_SHIFTS })
    }
}
