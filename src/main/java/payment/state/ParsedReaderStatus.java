/*
 * Decodes a reader status byte array into a PowerState and a ReaderColor, both fixed at
 * construction.
 */
package payment.state;

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor;

import kotlin.collections.ArraysKt;

public final class ParsedReaderStatus implements ReaderStatus {
    private final PowerState powerState;
    private final ReaderColor color;

    // Bits 5-6 of the first byte hold the power state, bits 0-4 the color
    public ParsedReaderStatus(byte[] status) {
        // An empty array leaves 0 here, which decodes to PowerOff.
        int powerState = 0;
        if (ArraysKt.getLastIndex(status) >= 0) {
            powerState = status[0];
        }
        // The byte is sign-extended to int, but the shift and mask keep only bits 5 and 6, so 0xA1
        // still decodes to 1, PowerOn; values 2 and 3 fall to PowerOff.
        switch ((powerState >> 5) & 0x3) {
            case 0x00: {
                this.powerState = PowerState.PowerOff;
                break;
            }
            case 0x01: {
                this.powerState = PowerState.PowerOn;
                break;
            }
            default: {
                this.powerState = PowerState.PowerOff;
                break;
            }
        }

        // With an empty array this default masks to 0x1f, which matches no case and gives Unknown.
        int powerStatus = 0x7f;
        if (ArraysKt.getLastIndex(status) >= 0) {
            powerStatus = status[0];
        }
        // A first byte of 0x22 gives 2 here, Ocean, while its power bits give 1, PowerOn.
        switch (powerStatus & 0x1f) {
            case 0x00: {
                color = ReaderColor.White;
                break;
            }
            case 0x01: {
                color = ReaderColor.Black;
                break;
            }
            case 0x02: {
                color = ReaderColor.Ocean;
                break;
            }
            default: {
                color = ReaderColor.Unknown;
                break;
            }
        }
    }

    @Override
    public ReaderColor getColor() {
        return color;
    }

    @Override
    public PowerState getPowerState() {
        return powerState;
    }
}
