/*
 * Pulls chunks from a byte source and feeds them to a frame assembler until one response frame is
 * complete. It then builds the response and starts a fresh assembler. Bytes left in the current
 * chunk are kept in buf and pos for the next call, so one chunk can hold several frames.
 */
package apdu;

import bluetooth.ByteSource;
import io.DataChunk;
import java.io.Closeable;
import java.io.IOException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ResponseReader implements Closeable {
    @NotNull
    private final ByteSource source;
    @NotNull
    private ResponseAssembler assembler;
    @NotNull
    private byte[] buf;
    private int pos;

    public ResponseReader(@NotNull ByteSource source) {
        this.source = source;
        this.assembler = new ResponseAssembler();
        this.buf = new byte[0];
    }

    @Nullable
    public final Response readResponse() throws IOException {
        while (!this.assembler.isComplete()) {
            if (this.pos == this.buf.length) {
                DataChunk chunk = this.source.read();
                // A null chunk or slice ends the read with null, and any partly assembled frame
                // stays in the assembler for the next call.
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

            // Flag 4 makes the assembler take everything from pos to the chunk's end; it returns
            // the next unread index.
            this.pos = FrameAssembler.appendWithDefaults(this.assembler, this.buf, this.pos, 0, 4, null);
        }

        Response result = this.assembler.build();
        // A fresh assembler is needed per frame, because a finished one stays complete.
        this.assembler = new ResponseAssembler();
        return result;
    }

    @Override
    public void close() throws IOException {
        this.source.close();
    }
}
