/*
 * EndpointFactory that hands the coroutine dispatcher given to its constructor to each
 * UsbDeviceConnectionImpl it builds, so every endpoint from one factory shares that dispatcher.
 */
package usb;

import app.cardreader.usb.UsbDeviceConnectionWrapper;

import org.jetbrains.annotations.NotNull;

import kotlinx.coroutines.CoroutineDispatcher;

public final class ScopedEndpointFactory implements EndpointFactory {
    @NotNull
    private final CoroutineDispatcher scope;

    public ScopedEndpointFactory(@NotNull CoroutineDispatcher scope) {
        this.scope = scope;
    }

    @NotNull
    @Override
    public UsbEndpoint2 create(@NotNull final UsbDeviceConnectionWrapper connection, @NotNull final UsbConnection connectInfo) {
        // Builds a new endpoint on each call and caches nothing, so two calls with the same
        // connection give two separate endpoints.
        return new UsbDeviceConnectionImpl(this.scope, connection, connectInfo);
    }
}
