package usb

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import analytics.dispatch.EventTracker2
import app.observable.Observable
import app.observable.Observer
import app.thread.Dispatcher
import com.torlatro.android.entities.UserConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbRequest
import standin.bluetooth.CardReaderV2StandIn
import usb.transport.TransportUtil
import java.lang.reflect.Proxy
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.reader.ui.ReaderDetailFragment
import app.reader.ui.ReaderInfoFragment
import app.reader.ui.ReaderListFragment
import cardreader.feature.ViewIds
import driver2.SignedInDriverTest
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowDialog
import readerui.AdvertisingV2Reader
import readerui.awaitScreen
import readerui.pairAV2ReaderFromTheSettings
import readerui.row
import readerui.settle
import sdk.CardReaderFeatureStandIn
import standin.payment.CardPaymentBackendStandIn

/** Robolectric's USB connection with [reader] on its far end: the app's bulk writes go to it, its frames come in as the app's USB requests. */
@Implements(UsbDeviceConnection::class)
class UsbReaderLink : ShadowUsbDeviceConnection() {
    @Implementation
    override fun claimInterface(intf: UsbInterface?, force: Boolean) = super.claimInterface(intf, force).also {
        val input = outgoingDataStream
        link = this
        // the device holds its data until the app's USB request is queued (Robolectric refuses data before)
        reader.toApp = { val end = System.currentTimeMillis() + 5000
            while (runCatching { writeIncomingData(it) }.isFailure && System.currentTimeMillis() < end) Thread.sleep(10) }
        reading = Thread {
            val bytes = ByteArray(64)
            runCatching { while (true) input.read(bytes).let { if (it < 0) return@Thread else reader.receive(bytes.copyOf(it)) } }
        }.apply { isDaemon = true; start() }
    }

    /** Reads the app's bytes for the reader until the app releases the link. */
    lateinit var reading: Thread

    /** The reader's bytes that the app's USB request has not read yet (its pipe wakes once a second). */
    fun unread(): Int {
        fun Any.field(name: String, type: Class<*> = javaClass) = type.getDeclaredField(name).apply { isAccessible = true }.get(this)
        val request = field("dataListener", ShadowUsbDeviceConnection::class.java)?.field("this$0") ?: return 0
        return (request.field("incomingDataPipedInputStream", ShadowUsbRequest::class.java) as java.io.PipedInputStream).available()
    }

    companion object {
        var reader = CardReaderV2StandIn()
        @Volatile
        var link: UsbReaderLink? = null
    }
}

/** Robolectric's USB connection whose interface another driver holds while [held]: the claim is refused. */
@Implements(UsbDeviceConnection::class)
class HeldInterface : ShadowUsbDeviceConnection() {
    @Implementation
    override fun claimInterface(intf: UsbInterface?, force: Boolean) = !held && super.claimInterface(intf, force)

    companion object { var held = false }
}

private val serialReader = Proxy.newProxyInstance(UsbReaderLink::class.java.classLoader, arrayOf(IUsbSerialReader::class.java)) { _, _, _ -> null } as IUsbSerialReader

/** A device on bus 1 with the given interfaces, each a list of (address, max packet size) endpoints. */
private fun device(number: Int, product: Int, vararg interfaces: List<Pair<Int, Int>>): UsbDevice {
    val config = UsbConfiguration(1, "config", 0, 0)
    config.setInterfaces(interfaces.mapIndexed { id, endpoints ->
        UsbInterface(id, 0, "if$id", 255, 0, 0).apply {
            setEndpoints(endpoints.map { (address, size) -> UsbEndpoint(address, 2, size, 0) }.toTypedArray())
        }
    }.toTypedArray())
    return UsbDevice.Builder("/dev/bus/usb/001/%03d".format(number), 0x1234, product, 0, 0, 0, "Acme", "Reader", "1.0",
        arrayOf(config), "SN$number", false, false, false, false, false).build(serialReader)
}

@RunWith(RobolectricTestRunner::class)
class Reader2UsbTest {

    private val app = RuntimeEnvironment.getApplication()

    private val noConfig = object : Observable<UserConfig> {
        override fun addObserver(observer: Observer<UserConfig>) = Unit
        override fun removeObserver(observer: Observer<UserConfig>) = Unit
        override fun addObserverWithContext(observer: Observer<UserConfig>, dispatcher: Dispatcher) = Unit
    }

    private fun info(device: UsbDevice) = UsbDeviceInfo(device.deviceId, device.vendorId, device.productId)

    /** The USB link of a reader: listing permitted devices and sending a frame on the interface with both bulk endpoints. */
    @Test
    fun usbLinkListsPermittedReadersAndSends() {
        val usb = app.getSystemService(UsbManager::class.java)
        val reader = device(2, 0x5678, listOf(0x83 to 8), listOf(0x81 to 64, 0x02 to 4))
        val inputOnly = device(3, 0x5679, listOf(0x81 to 64))
        val notPermitted = device(4, 0x567A, listOf(0x81 to 64, 0x02 to 64))
        shadowOf(usb).addOrUpdateUsbDevice(reader, true)
        shadowOf(usb).addOrUpdateUsbDevice(inputOnly, true)
        shadowOf(usb).addOrUpdateUsbDevice(notPermitted, false)
        val manager = UsbComponentManager.TOGGLER.getInstance(app, noConfig, EventTracker2 { })

        val permitted = manager.getConnectedDevices(true)
        assertEquals(setOf(info(reader), info(inputOnly)), permitted.toSet())
        assertEquals(3, manager.getConnectedDevices(false).size)

        runBlocking {
            // Ten bytes go out as three packets of at most four bytes.
            assertTrue(manager.sendData(info(reader), ByteArray(10) { it.toByte() }))
            // No interface with both an IN and an OUT endpoint, or no such device: nothing is sent.
            assertEquals(false, manager.sendData(info(inputOnly), byteArrayOf(1)))
            assertEquals(false, manager.sendData(UsbDeviceInfo(reader.deviceId, 0x1234, 0x9999), byteArrayOf(1)))
            assertNull(manager.readData(UsbDeviceInfo(reader.deviceId, 0x1234, 0x9999)))
            manager.disconnect(info(reader))
        }
    }

    /** R2: while another driver holds the reader's interface nothing is sent; once it lets go, the link is made. */
    @Test
    @Config(shadows = [HeldInterface::class])
    fun aReaderWhoseInterfaceIsHeldIsLinkedOnceItIsLetGo() {
        val reader = device(6, 0x5678, listOf(0x81 to 64, 0x02 to 4))
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(reader, true)
        val manager = UsbComponentManager.TOGGLER.getInstance(app, noConfig, EventTracker2 { })
        runBlocking {
            HeldInterface.held = true
            assertFalse(manager.sendData(info(reader), byteArrayOf(1)))
            HeldInterface.held = false
            assertTrue(manager.sendData(info(reader), byteArrayOf(1)))
            manager.disconnect(info(reader))
        }
    }

    /** R2: the app's USB link to a V2 reader (the pairing's and the session's): it finds the reader by the serial in its info. */
    @Test
    @Config(shadows = [UsbReaderLink::class])
    fun v2ReaderOverUsbIsFoundByTheSerialInItsInfo() {
        val reader = CardReaderV2StandIn(512).also { UsbReaderLink.reader = it }
        // one byte a USB packet from the reader: Robolectric's USB request completes only when its buffer is full
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device(5, 0x5678, listOf(0x81 to 1, 0x02 to 64)), true)
        val manager = UsbComponentManager.TOGGLER.getInstance(app, noConfig, EventTracker2 { })

        val transport = runBlocking { TransportUtil.createTransport(manager, "Datecs", "0000000512").findTransport() }

        assertNotNull(transport)
        assertEquals(listOf(257), reader.received)
        runBlocking { transport!!.close() }
    }
}

/** The card-reader feature's start over USB: a JVM of its own (src/test/fresh-jvm.txt). */
@RunWith(RobolectricTestRunner::class)
class Reader2UsbPluggedInTest : SignedInDriverTest() {

    /**
     * R2/R3/R4 over USB: a V2 reader paired from the settings (over LE) while the backend was down, so not configured, is plugged in
     * by USB; the user leaves the app and comes back (the SDK stops and starts again, restoring the reader from its store); with the
     * account's USB transport on, its V2 machine takes the USB link: the reader takes the key stored at pairing, its info is read, it
     * is configured from the backend, updated, configured again and its state read; forgotten on its details screen, the machine
     * closes the USB link.
     */
    @Test
    @Config(shadows = [UsbReaderLink::class])
    fun aPairedV2ReaderPluggedInByUsbIsConnectedAndConfigured() {
        val reader = CardReaderV2StandIn(512).also { UsbReaderLink.reader = it }
        val backend = CardPaymentBackendStandIn().apply { configurationDown = true }
        val host = pairAV2ReaderFromTheSettings(app, backend.url, AdvertisingV2Reader(reader), listOf("payments-sdk-android-cardreader-reset"))
        val usb = app.getSystemService(UsbManager::class.java)
        val plugged = device(5, 0x5678, listOf(0x81 to 1, 0x02 to 64))
        shadowOf(usb).addOrUpdateUsbDevice(plugged, true)
        // the reset reboots the reader: its USB device is detached, and attached again once it has booted
        reader.dropLink = { Thread {
            // once the app has read its answer to the reset; back once the app has closed its link
            val link = UsbReaderLink.link!!
            while (link.unread() > 0) Thread.sleep(10)
            Thread.sleep(500)
            shadowOf(usb).removeUsbDevice(plugged)
            app.sendBroadcast(android.content.Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, plugged))
            link.reading.join(20000)
            shadowOf(usb).addOrUpdateUsbDevice(plugged, true)
        }.start() }
        backend.apply { configurationDown = false; softwareUpdate = true }
        val overLe = reader.received.size
        CardReaderFeatureStandIn.leaveAndComeBack()
        settle(90000) { reader.received.count { it == 258 } == 2 }
        val overUsb = reader.received.drop(overLe)
        // forgotten on its details screen: the machine closes the USB link and the screens go back to the models
        row(host.get().awaitScreen<ReaderInfoFragment>().requireView().findViewById(ViewIds.recyclerView), 1).performClick()
        val details = host.get().awaitScreen<ReaderDetailFragment>().requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        // its row (with the forget button) once it is connected and ready
        settle { details.adapter?.run { itemCount > 0 && getItemViewType(0) > 0 } == true }
        row(details, 0).findViewById<android.view.View>(ViewIds.actionButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.get().awaitScreen<ReaderListFragment>()
        UsbReaderLink.link!!.reading.join(20000)
        backend.close()
        // the USB lookup reads the serial (257), then the session: the key check (2049), the info, the configuration, the state (258)
        assertEquals(listOf(257, 2049, 257), overUsb.take(3))
        // R4 over USB: the configuration offers the update: its descriptor, steps and reset go over USB and the steps' answers are
        // reported; the reset reboots the reader, which comes back on USB: found by its serial again, its key checked, configured anew
        assertEquals(listOf(0x0D10, 0x0D01, 0x0D01, 0x0D01, 0x0D11), overUsb.filter { it and 0xFF00 == 0x0D00 })
        assertEquals(2, backend.updateRequests.size)
        assertEquals(listOf(257, 2049, 257), overUsb.drop(overUsb.indexOf(0x0D11) + 1).take(3))
        assertEquals(2, backend.configured.size)
        assertEquals(2, overUsb.count { it == 258 })
        assertFalse(UsbReaderLink.link!!.reading.isAlive)
    }
}
