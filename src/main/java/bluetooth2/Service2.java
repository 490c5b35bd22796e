/*
 * A GattService that also passes MTU updates on to its characteristics.
 */
package bluetooth2;

import bluetooth.GattService;

public interface Service2 extends GattService {

    void setMtu(int mtu);

}
