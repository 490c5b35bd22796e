/*
 * A second process-wide channel of device wrappers, built at class load with the same buffered
 * drop-oldest settings as UsbDeviceEvents. It is a separate instance, so events sent to one
 * channel are not seen on the other.
 */
package usb;

import app.cardreader.usb.UsbDeviceWrapper;

import org.jetbrains.annotations.NotNull;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;

public final class UsbEventsHolder {

    private static final Channel<UsbDeviceWrapper> eventFlow;

    @NotNull
    public static final Channel<UsbDeviceWrapper> getEventFlow() {
        return eventFlow;
    }

    static {
        eventFlow = ChannelKt.Channel(-2, BufferOverflow.DROP_OLDEST, null);
    }
}
