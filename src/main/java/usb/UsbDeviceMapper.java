/*
 * Copies the device id, vendor id and product id of a UsbDeviceWrapper into a new UsbDeviceInfo on
 * each call.
 */
package usb;

import app.cardreader.usb.UsbDeviceWrapper;

import org.jetbrains.annotations.NotNull;

public final class UsbDeviceMapper {

    @NotNull
    public static final UsbDeviceInfo toUsbDeviceInfo(@NotNull UsbDeviceWrapper device) {
        return new UsbDeviceInfo(device.getDeviceId(), device.getVendorId(), device.getProductId());
    }
}
