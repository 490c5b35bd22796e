/*
 * Builds a transport for one USB device. The factory creates a generic reader transport on the IO
 * dispatcher whose read and write lambdas call the component manager for that device, then wraps
 * it in UsbReaderTransportImpl so that closing it also disconnects the device.
 */
package usb.transport

import app.payment4.PaymentProcessor
import app.payment4.ReaderTransportImpl
import connection.ReaderType2 as ReaderType
import kotlinx.coroutines.Dispatchers
import usb.UsbComponentManager
import usb.UsbDeviceInfo

interface UsbReaderTransport : PaymentProcessor {
    interface TransportFactory {
        fun create(device: UsbDeviceInfo): UsbReaderTransport
    }

    class TransportFactoryImpl(
        private val usbComponentManager: UsbComponentManager
    ) : TransportFactory {
        override fun create(device: UsbDeviceInfo): UsbReaderTransport {
            // Generic reader transport that reads from and writes to this USB device
            val readerTransport = ReaderTransportImpl(
                Dispatchers.IO,
                ReaderType.Usb,
                {
                    // Both lambdas capture this device, so the transport only ever talks to one
                    // device.
                    usbComponentManager.readData(device)
                },
                {
                    usbComponentManager.sendData(device, it)
                }
            )
            return UsbReaderTransportImpl(
                usbComponentManager,
                device,
                readerTransport
            )
        }
    }
}
