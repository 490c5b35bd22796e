/*
 * Holds a reader's name, device info, battery result, connected flag and state listener in final
 * fields that the constructor sets once. The device and battery values have the same types that
 * ReaderDescriptor's CardReaderInfo and Result2 constructor takes, along with an id string.
 */
package app.cardpayment;

import card.reader.Result2;
import card.reader.CardReaderInfo;
import card.reader.ReaderStateListener;

public final class ReaderSnapshot {
    private final String name;
    private final CardReaderInfo device;
    private final Result2 battery;
    private final boolean connected;
    private final ReaderStateListener reader;

    public ReaderSnapshot(String name, CardReaderInfo cardReaderInfo, Result2 battery, boolean connected, ReaderStateListener reader) {
        this.name = name;
        this.device = cardReaderInfo;
        this.battery = battery;
        this.connected = connected;
        this.reader = reader;
    }

    public final Result2 getBattery() {
        return this.battery;
    }

    public final CardReaderInfo getDevice() {
        return this.device;
    }

    public final ReaderStateListener getReader() {
        return this.reader;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isConnected() {
        return this.connected;
    }
}
