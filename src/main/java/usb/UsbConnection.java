/*
 * Holder pairing a USB interface wrapper with its input and output endpoint wrappers. All three
 * are set once in the constructor and only read back through getters afterwards.
 * ScopedEndpointFactory passes it, together with the device connection, into each new endpoint it
 * builds.
 */
package usb;

import app.cardreader.usb.UsbEndpointWrapper;
import app.cardreader.usb.UsbInterfaceWrapper;

import org.jetbrains.annotations.NotNull;

public final class UsbConnection {

    @NotNull
    private final UsbInterfaceWrapper device;

    @NotNull
    private final UsbEndpointWrapper input;

    @NotNull
    private final UsbEndpointWrapper output;

    /**
     * Nothing is checked here; the NotNull annotations only document that no argument may be null.
     */
    public UsbConnection(@NotNull final UsbInterfaceWrapper device, @NotNull final UsbEndpointWrapper input,
                         @NotNull final UsbEndpointWrapper output) {
        this.device = device;
        this.input = input;
        this.output = output;
    }

    @NotNull
    public final UsbInterfaceWrapper getDevice() {
        return this.device;
    }

    @NotNull
    public final UsbEndpointWrapper getInput() {
        return this.input;
    }

    @NotNull
    public final UsbEndpointWrapper getOutput() {
        return this.output;
    }
}
