/*
 * IOException that also carries the numeric GATT error code given with the message.
 */
package app.ble;

import java.io.IOException;

public final class GattException extends IOException {
    private final int errorCode;

    public GattException(final int errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
