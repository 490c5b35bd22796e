package files;

import java.io.File;
import java.io.IOException;

/**
 * A file or directory of the app's storage, made on demand.
 */
public final class StorageFile {
    private final File file;

    public StorageFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public boolean exists() {
        return file.exists();
    }

    public StorageFile child(String name) {
        return new StorageFile(new File(file, name));
    }

    /** Makes this directory and its parents when missing. */
    public void ensureExists() {
        if (!file.isDirectory() && !file.mkdirs()) {
            throw new IllegalStateException("Cannot create directory " + file);
        }
    }

    /** Readies this file for writing: its directory exists and any old content is gone. */
    public void prepare() {
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        if (file.exists() && !file.delete()) {
            throw new IllegalStateException("Cannot replace " + file);
        }
    }
}
