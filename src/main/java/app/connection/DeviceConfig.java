/*
 * Immutable ReaderSession value. The constructor stores an entry method, a reader state and a
 * subtype, and the three getters return them unchanged. The constructor takes them in the order
 * entry method, state, subtype, which is not the argument order of ReaderConfigs.create.
 */
package app.connection;

import card.reader.CardEntryMethod;
import card.reader.ReaderSession;
import card.reader.Result2;

import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult;

public final class DeviceConfig implements ReaderSession {
    public final CardEntryMethod reader;
    public final Result2 connection;
    public final DescriptorUpdateResult transport;

    @Override public Result2 getReaderState() {return connection;}

    @Override public CardEntryMethod getEntryMethod() {return reader;}

    @Override public DescriptorUpdateResult getSubtype() {return transport;}

    public DeviceConfig(CardEntryMethod reader, Result2 connection, DescriptorUpdateResult transport) {
        super();
        this.reader = reader;
        this.connection = connection;
        this.transport = transport;
    }
}
