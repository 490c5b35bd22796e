/*
 * The result of processing an encrypted response, read as a Packet.
 */
package apdu;

import org.jetbrains.annotations.NotNull;

public interface ProcessedResponse extends Response {
    @NotNull
    Packet getPacket();
}
