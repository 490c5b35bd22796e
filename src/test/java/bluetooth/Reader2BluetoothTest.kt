package bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import app.observable.Observer
import app.thread.Dispatcher
import io.DataChunk
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class Reader2BluetoothTest {

    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val address = "00:11:22:33:44:55"
    private val state = AtomicReference<DeviceController.State>()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
        )
        shadowOf(adapter).setEnabled(true)
    }

    private fun started(): DeviceController = DeviceController.create(app).also { controller ->
        controller.state.addObserverWithContext(Observer { state.set(it) }, Dispatcher.create("r2-test"))
        controller.start()
    }

    private fun awaitState(check: (DeviceController.State) -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (state.get()?.let(check) != true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > deadline) throw AssertionError("state stays ${state.get()}")
            Thread.sleep(10)
        }
    }

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun found(device: BluetoothDevice) = broadcast(
        Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (-40).toShort())
    )

    private fun bondState(device: BluetoothDevice, bondState: Int) = broadcast(
        Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState)
    )

    /** R1, lower half: a classic scan finds the reader, the scan ends, the reader is bonded. */
    @Test
    fun classicScanFindsReaderAndBondsIt() {
        val controller = started()
        awaitState { it is DeviceController.State.Working }

        val scan = controller.startScan(ScanFilter.Builder(ScanFilterMode.Classic).build())
        awaitState { it is DeviceController.State.ClassicScanning }
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName("Reader 1234")
        found(device)
        val event = scan.poll(30, TimeUnit.SECONDS)!!
        assertEquals(ScanEventType.DeviceFound, event.type)
        assertEquals(address, event.item.address)
        assertEquals("Reader 1234", event.item.name)
        assertEquals((-40).toShort(), event.item.rssi)
        scan.close()
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        awaitState { it is DeviceController.State.Working }

        shadowOf(device).setCreatedBond(true)
        val peripheral = controller.openChannel(address, BluetoothDevice.DEVICE_TYPE_CLASSIC)
        val bond = Executors.newSingleThreadExecutor().submit<ChunkedWriteOperation> { controller.connect(peripheral, 15, TimeUnit.SECONDS) }
        awaitState { it is DeviceController.State.Bonding }
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        bondState(device, BluetoothDevice.BOND_BONDED)
        assertEquals(ChunkedWriteOperation.Bonded, bond.get(30, TimeUnit.SECONDS))
        awaitState { it is DeviceController.State.Working }
        // A bonded reader is not bonded again.
        assertEquals(ChunkedWriteOperation.AlreadyBonded, controller.connect(peripheral, 15, TimeUnit.SECONDS))
        controller.stop()
    }

    /** An LE advertisement: flags, the complete 128-bit service UUID list and the local name. */
    private fun advertisement(device: BluetoothDevice, service: UUID, name: String): ScanResult {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        val record = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        return ScanResult(device, ScanRecord.parseFromBytes(record), -55, 0L)
    }

    /** R1, lower half: an LE scan for the reader's service finds only devices that advertise it. */
    @Test
    fun lowEnergyScanFindsDevicesAdvertisingTheService() {
        val controller = started()
        awaitState { it is DeviceController.State.Working }
        val service = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        val scan = controller.startScan(ScanFilter.Builder(ScanFilterMode.LowEnergy).setServiceUuid(service).build())
        awaitState { it is DeviceController.State.LowEnergyScanning }
        val leScanner = shadowOf(adapter.bluetoothLeScanner)
        val deadline = System.currentTimeMillis() + 30_000
        while (leScanner.scanCallbacks.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)

        val other = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        val reader = adapter.getRemoteDevice(address)
        leScanner.scanCallbacks.forEach {
            it.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(other, UUID.randomUUID(), "Other"))
            it.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(reader, service, "Reader V2"))
        }
        val event = scan.poll(30, TimeUnit.SECONDS)!!
        assertEquals(ScanEventType.DeviceFound, event.type)
        assertEquals(address, event.item.address)
        assertEquals("Reader V2", event.item.name)
        assertEquals(listOf(service), event.item.serviceUuids)
        scan.close()
    }

    /** The LE link of a bonded reader: GATT connect, service discovery, a chunked write and a notification. */
    @Test
    fun lowEnergyLinkWritesAndReceives() {
        val controller = started()
        awaitState { it is DeviceController.State.Working }
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        val characteristic = BluetoothGattCharacteristic(
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
        ).apply { addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE)) }
        val service = BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            .apply { addCharacteristic(characteristic) }

        val peripheral = controller.openChannel(address, BluetoothDevice.DEVICE_TYPE_LE)
        val worker = Executors.newSingleThreadExecutor()
        val services = worker.submit<List<GattService>> { peripheral.services }
        val deadline = System.currentTimeMillis() + 30_000
        while (shadowOf(device).bluetoothGatts.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        val gatt: BluetoothGatt = shadowOf(device).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(address)

        val link = services.get(30, TimeUnit.SECONDS).single().getCharacteristics().single()
        val sink = (link as WriteCharacteristic).openStream()
        worker.submit { sink.write(DataChunk.of(byteArrayOf(1, 2, 3))) }.get(30, TimeUnit.SECONDS)
        assertArrayEquals(byteArrayOf(1, 2, 3), shadowOf(gatt).latestWrittenBytes)

        // The device's value before subscribing: the subscription's first read and the change both report it.
        characteristic.value = byteArrayOf(9, 8)
        val source = (link as Subscribable).subscribe()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
        assertEquals("0908", worker.submit<String> { source.read().toString() }.get(30, TimeUnit.SECONDS))
        awaitState { it is DeviceController.State.Working }
    }

    @Test
    fun scanningNeedsPermissions() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val controller = started()
        awaitState { it is DeviceController.State.Denied }
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        try {
            controller.startScan(ScanFilter.Builder(ScanFilterMode.Classic).build())
            throw AssertionError("scan started without location permission")
        } catch (expected: SecurityException) {
        }
    }

    @Test
    fun turningBluetoothOffEndsScanAndBond() {
        val controller = started()
        awaitState { it is DeviceController.State.Working }
        val device = adapter.getRemoteDevice(address)
        val peripheral = controller.openChannel(address, BluetoothDevice.DEVICE_TYPE_CLASSIC)
        // A classic and an LE peripheral never share one address.
        assertTrue(runCatching { controller.openChannel(address, BluetoothDevice.DEVICE_TYPE_LE) }.isFailure)

        shadowOf(device).setCreatedBond(true)
        val bond = Executors.newSingleThreadExecutor().submit<ChunkedWriteOperation> { controller.connect(peripheral, 15, TimeUnit.SECONDS) }
        awaitState { it is DeviceController.State.Bonding }
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        assertEquals(ChunkedWriteOperation.Failed, bond.get(30, TimeUnit.SECONDS))
        awaitState { it is DeviceController.State.Disabled }

        // No scan runs while Bluetooth is off: the iterator gives nothing.
        val scan = controller.startScan(ScanFilter.Builder(ScanFilterMode.Classic).build())
        assertNull(runCatching { scan.poll(1, TimeUnit.SECONDS) }.getOrNull())
    }
}
