/*
 * Declares the read view of a frame: header access, body bytes, the backing array with offset and
 * size, and operations for writing, encrypting, validity, type, tag and status. A singleton
 * factory, reachable as Packet.factory, wraps a byte slice in a PlainContainer.
 */
package apdu;

import app.connection.TlvReader;
import app.update.storage.Cipher2;
import bluetooth.ByteSink;
import java.io.IOException;
import org.jetbrains.annotations.NotNull;
import kotlin.sequences.Sequence;

public interface Packet {

    @NotNull
    TlvReader getHeader();

    @NotNull
    Sequence<Byte> getBody();

    @NotNull
    byte[] getBytes();

    int getOffset();

    int getSize();

    void write(@NotNull ByteSink sink) throws IOException;

    Request encrypt(Cipher2 cipher, int length);

    byte get(int index);

    boolean isValid();

    boolean isEmpty();

    short getType();

    int getTag();

    int getStatus();

    Packet.PacketFactory factory = Packet.PacketFactory.instance;

    public static final class PacketFactory {

        static final Packet.PacketFactory instance = new Packet.PacketFactory();

        private PacketFactory() {
        }

        /**
         * Bit 2 of mask zeroes the second argument and bit 4 sets the third to the full array
         * length; marker is ignored.
         */
        public static Packet createWithDefaults(Packet.PacketFactory instance, byte[] bytes, int type, int length, int mask, Object marker) {
            if ((mask & 2) != 0) type = 0;
            if ((mask & 4) != 0) length = bytes.length;
            return instance.create(bytes, type, length);
        }

        /**
         * The arguments go straight to the PlainContainer constructor; PacketAssembler passes 0
         * and the whole buffer length.
         */
        public final Packet create(byte[] bytes, int type, int status) {
            return new PlainContainer(bytes, type, status);
        }
    }
}
