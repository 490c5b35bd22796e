package cardreader.pairing

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import app.observable.Observer
import app.thread.Dispatcher
import bluetooth.DeviceController
import card.reader.ReaderController
import cardreader.pairing.ModelScanner.ModelScannerAction
import cardreader.pairing.ModelScanner.ModelScannerState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class Reader2PairingTest {

    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    private fun <T> await(value: AtomicReference<T>, check: (T) -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (value.get()?.let(check) != true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > deadline) throw AssertionError("stays ${value.get()}")
            Thread.sleep(10)
        }
    }

    private fun found(address: String, name: String, deviceClass: Int) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setBluetoothClass(BluetoothClass(deviceClass))
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (-50).toShort()))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** R1: the classic reader model scan lists only that model's readers, and one is picked. */
    @Test
    fun modelScanListsReadersAndOneIsSelected() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(adapter).setEnabled(true)
        val controller = DeviceController.create(app)
        controller.start()
        val scanner = ModelScanner.create(ReaderModel.DatecsV1, controller, ReaderController.create(controller, Dispatcher.create("r2-readers")))
        val state = AtomicReference<ModelScannerState>()
        scanner.state.addObserverWithContext(Observer { state.set(it) }, Dispatcher.create("r2-scanner"))

        scanner.dispatch(ModelScannerAction.StartAction)
        await(state) { it is ModelScannerState.ScanningState }
        found("00:11:22:33:44:55", "zalsaVel 0042", 0x1f00)
        found("66:77:88:99:AA:BB", "Phone", 0x020C)
        found("22:33:44:55:66:77", "zalsaVel 0043", 0x0100)
        await(state) { it is ModelScannerState.ScanningState && it.devices.isNotEmpty() }
        val devices = (state.get() as ModelScannerState.ScanningState).devices
        assertEquals(listOf("00:11:22:33:44:55"), devices.map { it.imageUrl })
        assertEquals("zalsaVel 0042", devices.single().name)

        scanner.dispatch(ModelScannerAction.SelectAction("00:11:22:33:44:55"))
        await(state) { it is ModelScannerState.DoneState }
        assertEquals("00:11:22:33:44:55", (state.get() as ModelScannerState.DoneState).device.imageUrl)
    }
}
