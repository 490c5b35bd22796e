/*
 * Immutable installment choice: a plan, a count and an id that the two-argument constructor fills
 * with a fresh random UUID.
 */
package app.cardpayment;

import java.util.UUID;

public final class InstallmentOption {

    private final UUID installmentId;
    private final AccountType plan;
    private final int count;

    public InstallmentOption(AccountType plan, int count) {
        // Each call draws a new random UUID, so two options built with the same plan and count
        // still get different ids.
        this(UUID.randomUUID(), plan, count);
    }

    public InstallmentOption(UUID installmentId, AccountType plan, int count) {
        this.installmentId = installmentId;
        this.plan = plan;
        this.count = count;
    }

    public final AccountType getPlan() {
        return this.plan;
    }

    public final int getCount() {
        return this.count;
    }

    @Override
    public String toString() {
        // The id is left out, so options with equal plan and count print the same.
        return "InstallmentOption(" + this.plan + ", " + this.count + ")";
    }
}
