/*
 * Checkout info that also exposes a reference string.
 */
package qrc.transaction;

public interface QrcCheckoutInfo extends CheckoutInfo {

    String getReference();
}
