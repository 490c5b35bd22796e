/*
 * Immutable checkout value implementing QrcCheckoutInfo; the constructor stores its five arguments
 * and the getters return stored fields without copying.
 */
package qrc.transaction;

import com.torlatro.sdk.feature.qrc.model.QrcCheckout;

import java.util.Currency;
import java.util.UUID;

public final class QrcCheckoutData implements QrcCheckoutInfo{


    private final UUID checkoutId;
    private final Currency currency;
    private final String reference;
    private final QrcCheckout checkout;
    private final String note;

    /**
     * Arguments are stored as passed with no null checks, so the getters may return null.
     */
    public QrcCheckoutData(UUID checkoutId, Currency currency, String reference, QrcCheckout checkout, String note) {
        this.checkoutId = checkoutId;
        this.currency = currency;
        this.reference = reference;
        this.checkout = checkout;
        this.note = note;
    }

    @Override
    public String getReference() {
        return this.note;
    }

    @Override
    public Currency getCurrency() {
        return this.currency;
    }

    @Override
    public UUID getId() {
        return this.checkoutId;
    }

    @Override
    public QrcCheckout getCheckout() {
        return this.checkout;
    }
}
