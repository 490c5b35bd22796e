/*
 * An IOException that tells callers the classic device must be bonded before discovery.
 */
package bluetooth2;

import java.io.IOException;

public final class BondingRequiredException extends IOException {

    public BondingRequiredException() {
        super("Bluetooth device is not bonded. Only low energy devices can work without bonding");
    }

}
