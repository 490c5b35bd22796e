/*
 * Builds a refund from the given transaction id, description and amount, filling the remaining
 * refund fields with fixed constants.
 */
package refund;

import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefund;

public final class QrcRefundFactory {

    public final QrcRefund createRefund(String transactionId, String description, long amount) {
        return
            new QrcRefund(transactionId, amount, 1000L, description, "6VE826082H938612A", "c1ee606d-5b54-11ed-8c7e-9873cea95625");
    }
}
