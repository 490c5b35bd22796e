/*
 * Immutable state offering installment plans for a payment. It holds the list of plan options, the
 * payment transaction and the SDK transaction, and it exposes them through the installment-plans
 * event and the transaction-holder interface.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import org.jetbrains.annotations.NotNull;

import java.util.List;

import app.cardpayment.InstallmentOption;
import app.cardpayment.PaymentTransaction;

public final class SelectInstallmentState implements CardReaderPayment.PaymentEventState.InstallmentPlansEvent, PaymentViewModelImpl.TransactionHolder {
    /**
     * The list is kept as the caller's object, not a copy, so an empty list or later changes pass
     * straight through getInstallmentPlans.
     */
    @NotNull
    private final List<InstallmentOption> installmentPlans;
    /**
     * reader holds the PaymentTransaction, not a reader descriptor.
     */
    @NotNull
    private final PaymentTransaction reader;
    @NotNull
    private final Transaction transaction;

    public SelectInstallmentState(@NotNull List<InstallmentOption> installmentPlans, @NotNull PaymentTransaction reader, @NotNull Transaction transaction) {
        this.installmentPlans = installmentPlans;
        this.reader = reader;
        this.transaction = transaction;
    }

    @Override
    @NotNull
    public PaymentTransaction getPaymentTransaction() {
        return this.reader;
    }

    @Override
    @NotNull
    public Transaction getTransaction() {
        return this.transaction;
    }

    @Override
    @NotNull
    public List<InstallmentOption> getInstallmentPlans() {
        return this.installmentPlans;
    }

    @Override
    @NotNull
    public String toString() {
        return "SelectInstallment";
    }
}
