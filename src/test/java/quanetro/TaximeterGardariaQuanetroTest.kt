package quanetro

import android.bluetooth.BluetoothAdapter
import app.syririo.QuanetroApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaximeterGardariaQuanetroTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun startingReportsBluetoothOffAndAnUnpairedMeter() = runBlocking {
        val quanetro = GardariaQuanetro("shift-key", true)
        shadowOf(context).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(false)
        try {
            quanetro.initialize(context, "00:11:22:33:44:55")
            fail()
        } catch (e: QuanetroApi.QuanetroException.BluetoothDisabledException) {
        }
        shadowOf(adapter).setEnabled(true)
        try {
            quanetro.initialize(context, "00:11:22:33:44:55")
            fail()
        } catch (e: QuanetroApi.QuanetroException.BluetoothNotPairedException) {
        }
        assertFalse(quanetro.isReady)
    }
}
