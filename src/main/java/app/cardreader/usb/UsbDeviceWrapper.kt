package app.cardreader.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import usb.UsbDeviceInfo
import usb.UsbDeviceMapper
import usb.UsbDirection

/** A USB device as the reader's USB layer sees it: its ids and its interfaces. */
interface UsbDeviceWrapper {
    val deviceId: Int
    val vendorId: Int
    val productId: Int
    fun getInterfaces(): List<UsbInterfaceWrapper>
}

interface UsbInterfaceWrapper {
    fun getEndpoints(): List<UsbEndpointWrapper>
}

interface UsbEndpointWrapper {
    val maxPacketSize: Int
    fun getDirection(): UsbDirection
}

class UsbDeviceWrapperImpl(private val device: UsbDevice) : UsbDeviceWrapper {
    override val deviceId: Int get() = device.deviceId
    override val vendorId: Int get() = device.vendorId
    override val productId: Int get() = device.productId
    override fun getInterfaces() = (0 until device.interfaceCount).map { UsbInterfaceWrapperImpl(device.getInterface(it)) }
    fun getDevice(): UsbDevice = device
    override fun toString() = "UsbDeviceWrapper(${device.deviceName})"
}

class UsbInterfaceWrapperImpl(private val usbInterface: UsbInterface) : UsbInterfaceWrapper {
    override fun getEndpoints() = (0 until usbInterface.endpointCount).map { UsbEndpointWrapperImpl(usbInterface.getEndpoint(it)) }
    fun getInterface(): UsbInterface = usbInterface
}

class UsbEndpointWrapperImpl(private val endpoint: UsbEndpoint) : UsbEndpointWrapper {
    override val maxPacketSize: Int get() = endpoint.maxPacketSize
    override fun getDirection() = when (endpoint.direction) {
        UsbConstants.USB_DIR_IN -> UsbDirection.IN
        UsbConstants.USB_DIR_OUT -> UsbDirection.OUT
        else -> UsbDirection.UNKNOWN
    }
    fun getEndpoint(): UsbEndpoint = endpoint
}

/** An open connection to a device: bulk writes, reads through a queued request, interface claims. */
interface UsbDeviceConnectionWrapper {
    suspend fun bulkTransfer(endpoint: UsbEndpointWrapper, data: ByteArray, timeout: Int): Int
    suspend fun readWithUsbRequest(endpoint: UsbEndpointWrapper): ByteArray?
    fun claimInterface(usbInterface: UsbInterfaceWrapper): Boolean
    fun releaseInterface(usbInterface: UsbInterfaceWrapper)
    suspend fun close()
}

fun UsbDeviceWrapper.toUsbDeviceInfo(): UsbDeviceInfo = UsbDeviceMapper.toUsbDeviceInfo(this)
