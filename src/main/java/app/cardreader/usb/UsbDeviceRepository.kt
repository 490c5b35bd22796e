package app.cardreader.usb

import kotlinx.coroutines.channels.Channel

/** The devices attached to the USB host: attach and detach events, the current list, permission, opening. */
interface UsbDeviceRepository {
    fun attachedDevices(): Channel<UsbDeviceWrapper>
    fun detachedDevices(): Channel<UsbDeviceWrapper>
    fun listDevices(): List<UsbDeviceWrapper>
    fun hasPermission(usbDevice: UsbDeviceWrapper): Boolean
    fun openConnection(usbDevice: UsbDeviceWrapper): UsbDeviceConnectionWrapper?
    fun refresh()
}
