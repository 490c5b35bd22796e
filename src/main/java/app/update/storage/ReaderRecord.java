/*
 * Holds a name, a tag and a list of TLV messages; FileStore stores one per key.
 */
package app.update.storage;

import card.reader.TlvMessage;

import java.util.List;

public final class ReaderRecord {
    private final String name;
    private final List<TlvMessage> readers;
    private final String tag;

    public ReaderRecord(final String name, final List<? extends TlvMessage> readers, final String tag) {
        this.name = name;
        // The list is kept as given, not copied, so later changes by the caller show through
        // getReaders.
        this.readers = (List<TlvMessage>) readers;
        this.tag = tag;
    }

    public final List<TlvMessage> getReaders() {
        return this.readers;
    }

    public final String getName() {
        return this.name;
    }

    public final String getTag() {
        return this.tag;
    }
}
