/*
 * Builds a Packet over the whole assembled buffer, starting at offset 0.
 */
package apdu;

import org.jetbrains.annotations.NotNull;

public final class PacketAssembler extends FrameAssembler<Packet> {
    @NotNull
    public Packet build() {
        return Packet.PacketFactory.createWithDefaults(Packet.factory, getBuffer(), 0, 0, 6, null);
    }
}
