/*
 * Holds one process-wide channel of device wrappers, plus a helper that pulls the device out of an
 * Intent. The channel is created once at class load and shared by every caller of getEvents.
 */
package usb;

import android.content.Intent;
import android.hardware.usb.UsbDevice;

import app.cardreader.usb.UsbDeviceWrapper;
import app.cardreader.usb.UsbDeviceWrapperImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;

public final class UsbDeviceEvents {
    @NotNull
    private static final Channel<UsbDeviceWrapper> events;

    @NotNull
    public static final Channel<UsbDeviceWrapper> getEvents() {
        return events;
    }

    @Nullable
    public static final UsbDeviceWrapper deviceFromIntent(@NotNull Intent intent) {
        // "device" is the extra key Android's UsbManager uses for the device; when the extra is
        // missing, the result is null instead of a wrapper.
        UsbDevice usbDevice = intent.getParcelableExtra("device");
        return usbDevice == null ? null : (new UsbDeviceWrapperImpl(usbDevice));
    }

    static {
        // -2 is the kotlinx BUFFERED capacity; with DROP_OLDEST a full buffer discards its oldest
        // element, so sends never suspend.
        events = ChannelKt.Channel(-2, BufferOverflow.DROP_OLDEST, null);
    }
}
