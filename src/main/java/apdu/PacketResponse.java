/*
 * A response that exposes its contents as a Packet.
 */
package apdu;

import org.jetbrains.annotations.NotNull;

public interface PacketResponse extends Response {
    @NotNull
    Packet getPacket();
}
