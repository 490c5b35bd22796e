/*
 * Keeps one ReaderRecord per key as a file named key plus ".bin" in a directory, using injected
 * functions to open a writer, turn a record into bytes and turn a file back into a record. put
 * writes the serialized bytes and closes the writer on both success and failure; get returns null
 * when the file does not exist.
 */
package app.update.storage;

import app.functions.Mapper;

import java.io.File;

import files.FileWriter;
import files.StorageFile;
import util.Closeables;

public final class FileStore implements UpdateStorage {
    private final StorageFile directory;
    private final Mapper<File, FileWriter> openStream;
    private final Mapper<ReaderRecord, byte[]> serializer;
    private final Mapper<File, ReaderRecord> deserializer;

    public FileStore(StorageFile directory, Mapper<? super File, ? extends FileWriter> openStream, Mapper<? super ReaderRecord, byte[]> serializer, Mapper<? super File, ReaderRecord> deserializer) {
        this.directory = directory;
        this.openStream = (Mapper<File, FileWriter>) openStream;
        this.serializer = (Mapper<ReaderRecord, byte[]>) serializer;
        this.deserializer = (Mapper<File, ReaderRecord>) deserializer;
    }

    @Override
    public void put(final String key, final ReaderRecord readerRecord) {
        this.directory.ensureExists();
        // Example: key "abc" maps to abc.bin; get uses the same naming, so a record is found only
        // under the exact key it was put with.
        final StorageFile file = this.directory.child(key + ".bin");
        file.prepare();
        // Opened before the try, so a failure here propagates without any close attempt.
        final FileWriter fileWriter = this.openStream.invoke(file.getFile());
        try {
            // Serialization runs inside the try, so a serializer failure still closes the writer.
            final byte[] bytes = this.serializer.invoke(readerRecord);
            fileWriter.write(bytes, 0, bytes.length);
        } catch (Throwable t) {
            // Close the writer, keeping the original failure as the cause.
            Closeables.closeFinally(fileWriter, t);
            throw t;
        }
        // Success path: closes with no pending failure.
        Closeables.closeFinally(fileWriter, null);
    }

    @Override
    public ReaderRecord get(final String key) {
        final StorageFile file = this.directory.child(key + ".bin");
        // A missing file yields null; deserializer failures propagate to the caller.
        return file.exists() ? this.deserializer.invoke(file.getFile()) : null;
    }
}
