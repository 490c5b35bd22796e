/*
 * Joins the read and write characteristic contracts, and adds MTU updates and link-state
 * notifications.
 */
package bluetooth2;

import bluetooth.ReadCharacteristic;
import bluetooth.WriteCharacteristic;

public interface Characteristic extends ReadCharacteristic, WriteCharacteristic {

    void setMtu(int mtu);

    void onLinkStateChanged(int newState);

}
