/*
 * Lists the account types a card payment can target, and renders each constant as its own
 * capitalized name through toString.
 */
package app.cardpayment;

import kotlin.NoWhenBranchMatchedException;

public enum AccountType {
    Debit,
    Credit,
    Any;

    @Override
    public String toString() {
        switch (this) {
            case Debit: return "Debit";
            case Credit: return "Credit";
            case Any: return "Any";
            default: throw new NoWhenBranchMatchedException();
        }
    }
}
