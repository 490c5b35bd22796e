package usb;

import jl.b0_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import so.v0_2;

import uo.g_2;

/**
 * What EndpointFactory produces for one opened device connection.
 */
public interface UsbEndpoint2 {

    @NotNull
    g_2<byte[]> getIncoming();

    @NotNull
    v0_2<Boolean> write(@NotNull byte[] data);

    @Nullable
    Object flush(@NotNull nl.d_2<? super b0_2> cont);

}
