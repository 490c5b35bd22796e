/*
 * A closeable source of packets whose read may return null.
 */
package apdu;

import java.io.Closeable;
import org.jetbrains.annotations.Nullable;

public interface PacketReader extends Closeable {
    @Nullable
    Packet read() throws java.io.IOException;
}
