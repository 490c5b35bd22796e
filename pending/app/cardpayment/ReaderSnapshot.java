package app.cardpayment;

import card.reader.BatteryState;
import card.reader.CardReaderInfo;
import card.reader.Reader;

/**
 * Point-in-time view of one reader: name, device info, battery and connection flag, all fixed at
 * construction. Referenced objects are kept as given.
 */
public final class ReaderSnapshot {
    private final String name;
    private final CardReaderInfo device;
    private final BatteryState battery;
    private final boolean connected;
    private final Reader reader;

    public ReaderSnapshot(String name, CardReaderInfo cardReaderInfo, BatteryState battery, boolean connected, Reader reader) {
        this.name = name;
        this.device = cardReaderInfo;
        this.battery = battery;
        this.connected = connected;
        this.reader = reader;
    }

    public final BatteryState getBattery() {
        return this.battery;
    }

    public final CardReaderInfo getDevice() {
        return this.device;
    }

    public final Reader getReader() {
        return this.reader;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isConnected() {
        return this.connected;
    }
}
