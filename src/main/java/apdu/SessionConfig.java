/*
 * Holds session settings in final fields set once by the constructor: a host and port, a Flags
 * value, a ReaderSoftwareInfo and a Result2 key, each read through a getter.
 */
package apdu;

import card.reader.Flags;
import card.reader.ReaderSoftwareInfo;
import card.reader.Result2;
import org.jetbrains.annotations.NotNull;

public final class SessionConfig {
    @NotNull
    private final String host;
    @NotNull
    private final Flags provider;
    @NotNull
    private final ReaderSoftwareInfo store;
    @NotNull
    private final Result2 key;
    private final int port;

    @NotNull
    public final Result2 getKey() {
        return this.key;
    }

    @NotNull
    public final Flags getProvider() {
        return this.provider;
    }

    public final int getPort() {
        return this.port;
    }

    @NotNull
    public final String getHost() {
        return this.host;
    }

    @NotNull
    public final ReaderSoftwareInfo getStore() {
        return this.store;
    }

    /**
     * Stores every argument as given, with no checks or copies.
     */
    public SessionConfig(String host, Flags provider, ReaderSoftwareInfo store, @NotNull Result2 key, int port) {
        this.host = host;
        this.provider = provider;
        this.store = store;
        this.key = key;
        this.port = port;
    }
}
