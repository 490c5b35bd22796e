/*
 * Read access to a checkout's id, currency and QrcCheckout model.
 */
package qrc.transaction;

import com.torlatro.sdk.feature.qrc.model.QrcCheckout;

import java.util.Currency;
import java.util.UUID;

public interface CheckoutInfo {

    UUID getId();

    Currency getCurrency();

    QrcCheckout getCheckout();
}
