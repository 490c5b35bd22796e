package model;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * The compression the dispatch protocol uses for message digests (zlib deflate).
 */
public class Compression {
    public interface Codec {
        byte[] compress(byte[] data);
    }

    public static final Codec codec = new Codec() {
        @Override
        public byte[] compress(byte[] data) {
            Deflater deflater = new Deflater();
            deflater.setInput(data);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            deflater.end();
            return out.toByteArray();
        }
    };
}
