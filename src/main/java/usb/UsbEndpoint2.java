/*
 * Contract for one USB endpoint: incoming bytes arrive on a channel, write returns a Deferred that
 * completes with a Boolean, and flush is a Kotlin suspend call.
 */
package usb;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlinx.coroutines.Deferred;

import kotlinx.coroutines.channels.Channel;

public interface UsbEndpoint2 {

    @NotNull
    Channel<byte[]> getIncoming();

    @NotNull
    Deferred<Boolean> write(@NotNull byte[] data);

    @Nullable
    Object flush(@NotNull kotlin.coroutines.Continuation<? super Unit> cont);

}
