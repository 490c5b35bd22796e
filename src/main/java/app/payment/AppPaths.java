package app.payment;

import com.torlatro.android.entities.PaymentType;

/**
 * Where a payment type's settings sit in the account's transaction config.
 */
final class AppPaths {
    private AppPaths() {
    }

    static String toConfigKey(PaymentType paymentType) {
        return paymentType.getValue();
    }
}
