/*
 * Gives access to the system USB service: listing attached devices, checking permission and
 * opening connections wrapped for this app. Attach and detach events come from shared channels
 * held elsewhere, and refresh pushes the current device list into the attach channel.
 */
package app.cardreader.usb

import android.content.Context
import android.hardware.usb.UsbManager
import kotlinx.coroutines.channels.Channel
import usb.UsbDeviceEvents
import usb.UsbEventsHolder

class UsbDeviceManager(
    private val context: Context
) : UsbDeviceRepository {

    /**
     * The system service is looked up on first use, not at construction.
     */
    private val usbManagerLazy = lazy { context.getSystemService(Context.USB_SERVICE) as UsbManager }
    private val usbManager: UsbManager
        get() = usbManagerLazy.value

    override fun attachedDevices(): Channel<UsbDeviceWrapper> {
        return UsbDeviceEvents.getEvents()
    }

    override fun detachedDevices(): Channel<UsbDeviceWrapper> {
        return UsbEventsHolder.getEventFlow()
    }

    override fun listDevices(): List<UsbDeviceWrapper> {
        return usbManager.deviceList.values.map { UsbDeviceWrapperImpl(it) }
    }

    override fun hasPermission(usbDevice: UsbDeviceWrapper): Boolean {
        return usbManager.hasPermission(usbDevice.getUsbDevice())
    }

    /**
     * Null when the system does not open the device.
     */
    override fun openConnection(usbDevice: UsbDeviceWrapper): UsbDeviceConnectionWrapper? {
        return usbManager.openDevice(usbDevice.getUsbDevice())
            ?.let { UsbDeviceConnectionWrapperImpl(it) }
    }

    override fun refresh() {
        refreshDevices(attachedDevices())
    }

    // Announces the devices attached now, so a collector that started later sees them too.
    private fun refreshDevices(events: Channel<UsbDeviceWrapper>) {
        // trySend never suspends, so a full or closed channel silently drops devices.
        listDevices().forEach { events.trySend(it) }
    }

}
