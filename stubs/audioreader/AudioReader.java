// Stand-in for the audio-jack card reader library's reader class and
// the reader behind the headphone jack: a plain device with an identity, a serial number and a battery, that answers
// ident/serial/battery/power commands and echoes APDUs back. A test's call plugs a device in or pulls it out.
package audioreader;

import java.io.IOException;
import java.util.Arrays;

public class AudioReader {

    /** What the reader says about itself. */
    public static class IdentInfo {
        public final String name;
        public final String version;

        public IdentInfo(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }

    /** Battery charge in percent. */
    public static class BatteryInfo {
        public final int level;

        public BatteryInfo(int level) {
            this.level = level;
        }
    }

    /** The answer to reset (ATR) of the card found in the reader. */
    public static class EmvResetResult {
        public final byte[] atr;

        public EmvResetResult(byte[] atr) {
            this.atr = atr;
        }
    }

    private static volatile IdentInfo sPlugged;
    private static volatile String sSerial;
    private static volatile int sBattery;

    /** Plugs a reader into the jack (battery -1: the reader cannot tell). */
    public static void plugIn(String name, String version, String serialNumber, int batteryLevel) {
        sPlugged = new IdentInfo(name, version);
        sSerial = serialNumber;
        sBattery = batteryLevel;
    }

    public static void unplug() {
        sPlugged = null;
    }

    private boolean mPowered;
    private byte[] mLastSent;
    private byte[] mLastReceived;

    private IdentInfo device() throws IOException {
        IdentInfo device = sPlugged;
        if (device == null) {
            throw new IOException("No reader answers on the audio jack");
        }
        return device;
    }

    private void requirePower() throws IOException {
        device();
        if (!mPowered) {
            throw new IOException("Reader is powered off");
        }
    }

    public void powerOn() throws IOException {
        device();
        mPowered = true;
    }

    public void powerOff() throws IOException {
        mPowered = false;
    }

    public void close() {
        mPowered = false;
    }

    public IdentInfo getIdent() throws IOException {
        requirePower();
        return device();
    }

    public String getSerialNumber() throws IOException {
        requirePower();
        return sSerial;
    }

    public BatteryInfo getBattery() throws IOException {
        requirePower();
        if (sBattery < 0) {
            throw new AudioReaderException(2, "Battery level not supported");
        }
        return new BatteryInfo(sBattery);
    }

    public byte[] enterProtectedMode() throws IOException {
        requirePower();
        return new byte[] {(byte) 0x90, 0x00};
    }

    public byte[] processMessage(byte[] message) throws IOException {
        requirePower();
        mLastSent = message;
        mLastReceived = Arrays.copyOf(message, message.length);
        return mLastReceived;
    }

    public EmvResetResult waitForCardAndEMVReset(int type) throws IOException {
        requirePower();
        return new EmvResetResult(new byte[] {0x3B, 0x00});
    }

    public int getLastRetries() {
        return 0;
    }

    public byte[] getLastSendData() {
        return mLastSent;
    }

    public byte[] getLastRevdData() {
        return mLastReceived;
    }
}
