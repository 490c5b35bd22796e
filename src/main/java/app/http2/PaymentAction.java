/*
 * Lists the two payment operations, and toString gives each constant's own name.
 */
package app.http2;

import kotlin.NoWhenBranchMatchedException;

public enum PaymentAction {
    Payment,
    Refund;

    @Override
    public String toString() {
        PaymentAction paymentAction = this;
        switch (paymentAction) {
            case Payment:
                return "Payment";
            case Refund:
                return "Refund";
            default:
                // The two cases cover every constant, so this branch is reached only if a constant
                // is added without a case.
                throw new NoWhenBranchMatchedException();
        }
    }
}
