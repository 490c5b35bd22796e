/*
 * Reads packets from a byte source the same way ResponseReader reads responses. Chunks are fed to
 * a PacketAssembler until a frame is complete, leftover bytes carry over in buf and pos, and a new
 * assembler follows each built packet.
 */
package apdu;

import bluetooth.ByteSource;
import io.DataChunk;
import java.io.IOException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StreamPacketReader implements PacketReader {
    @NotNull
    private final ByteSource source;

    @NotNull
    private PacketAssembler assembler;
    @NotNull
    private byte[] buf;
    private int pos;

    public StreamPacketReader(@NotNull ByteSource source) {
        this.source = source;
        this.assembler = new PacketAssembler();
        this.buf = new byte[0];
    }

    public void close() throws IOException {
        this.source.close();
    }

    @Nullable
    public Packet read() throws IOException {
        // Loops because one chunk may hold only part of a frame; an empty chunk just triggers
        // another read.
        while (!this.assembler.isComplete()) {
            if (this.pos == this.buf.length) {
                DataChunk chunk = this.source.read();
                // Returns null when the source or slice yields nothing, and any partial frame is
                // kept for a later call.
                if (chunk == null) {
                    return null;
                }

                byte[] bytes = chunk.slice(0, chunk.getSize());
                if (bytes == null) {
                    return null;
                }
                this.buf = bytes;
                this.pos = 0;
            }
            // Flag 4 takes the rest of the chunk from pos; the result is the next unread index.
            this.pos = FrameAssembler.appendWithDefaults(this.assembler, this.buf, this.pos, 0, 4, null);
        }
        Packet result = this.assembler.build();
        this.assembler = new PacketAssembler();
        return result;
    }
}
