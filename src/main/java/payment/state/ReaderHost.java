/*
 * Exposes a StreamPacketReader and a ByteSink from one host object.
 */
package payment.state;

import apdu.StreamPacketReader;
import bluetooth.ByteSink;

public interface ReaderHost {
    StreamPacketReader getReader();
    ByteSink getConfig();
}
