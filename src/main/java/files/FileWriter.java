package files;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes bytes to one file; closing syncs the file to storage.
 */
public final class FileWriter implements Closeable {
    private final FileOutputStream stream;

    private FileWriter(FileOutputStream stream) {
        this.stream = stream;
    }

    public static FileWriter writer(File file) throws IOException {
        return new FileWriter(new FileOutputStream(file));
    }

    public void write(byte[] bytes, int offset, int count) {
        try {
            stream.write(bytes, offset, count);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            stream.getFD().sync();
        } finally {
            stream.close();
        }
    }
}
