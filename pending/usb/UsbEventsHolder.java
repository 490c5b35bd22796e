package usb;

import app.cardreader.usb.UsbDeviceWrapper;

import org.jetbrains.annotations.NotNull;

import uo.d_2;
import uo.g_2;
import uo.j_2;

/**
 * Same setup as UsbDeviceEvents.events, but a distinct static stream. Events sent to one do not
 * appear in the other.
 */
public final class UsbEventsHolder {

    private static final g_2<UsbDeviceWrapper> eventFlow;

    @NotNull
    public static final g_2<UsbDeviceWrapper> getEventFlow() {
        return eventFlow;
    }

    static {
        eventFlow = j_2.b(-2, d_2.DROP_OLDEST, null, 4, null);
    }
}
