/*
 * Contract that builds a UsbEndpoint2 from an open device connection wrapper and the interface and
 * endpoints held in a UsbConnection.
 */
package usb;

import app.cardreader.usb.UsbDeviceConnectionWrapper;

import org.jetbrains.annotations.NotNull;

public interface EndpointFactory {
    @NotNull
    UsbEndpoint2 create(@NotNull UsbDeviceConnectionWrapper connection, @NotNull UsbConnection connectInfo);
}
