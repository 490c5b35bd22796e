package app.protocol;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.command.Command;

/**
 * A file moved to or from the meter: where it lives, its name, its data lines (Base64) and,
 * once read, the checksum the meter gave.
 */
public final class FileData {
    private final FileLocation location;
    private final String name;
    private final List<String> data;
    private final long hash;

    FileData(FileLocation location, String name, List<String> data, long hash) {
        this.location = location;
        this.name = name;
        this.data = data;
        this.hash = hash;
    }

    public FileLocation getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public int getDataCount() {
        return data.size();
    }

    public String getData(int index) {
        return data.get(index);
    }

    public long getHash() {
        return hash;
    }

    /** The commands that write this file to the meter: FILE PUT, then the begin notice and the data. */
    public Command[] toCommands() {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (String line : data) {
            byte[] bytes = Base64.decode(line, Base64.DEFAULT);
            content.write(bytes, 0, bytes.length);
        }
        return new Command[]{
                new Command.FileCommand(FileOp.PUT, location, name),
                Command.NotificationCommand.beginFile,
                new Command.SendFileCommand(content.toByteArray())};
    }

    public static final class FileDataBuilder {
        private FileLocation location;
        private String name;
        private final List<String> data = new ArrayList<>();
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private long hash;

        public FileDataBuilder location(FileLocation location) {
            this.location = location;
            return this;
        }

        public FileDataBuilder name(String name) {
            this.name = name;
            return this;
        }

        public FileDataBuilder addData(String line) {
            data.add(line);
            return this;
        }

        /**
         * Adds a data line read from the meter and returns its bytes; throws
         * IllegalArgumentException when the line is not Base64.
         */
        public byte[] append(String line) {
            byte[] bytes = Base64.decode(line, Base64.DEFAULT);
            data.add(line);
            received.write(bytes, 0, bytes.length);
            return bytes;
        }

        public FileDataBuilder hash(long hash) {
            this.hash = hash;
            return this;
        }

        public FileData build() {
            return new FileData(location, name, new ArrayList<>(data), hash);
        }
    }
}
