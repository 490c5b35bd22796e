/*
 * Immutable state recording the installment option being selected. It carries the chosen option,
 * the payment transaction and the SDK transaction, and it implements HasTransaction and Marker but
 * not HasReader.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import org.jetbrains.annotations.NotNull;

import app.cardpayment.InstallmentOption;
import app.cardpayment.PaymentTransaction;

public final class SelectingInstallmentState implements CardReaderPayment.PaymentEventState, CardReaderPayment.HasTransaction, CardReaderPayment.Marker, PaymentViewModelImpl.TransactionHolder {
    @NotNull
    private final InstallmentOption installment;
    /**
     * reader holds the PaymentTransaction, not a reader descriptor.
     */
    @NotNull
    private final PaymentTransaction reader;
    @NotNull
    private final Transaction transaction;

    public SelectingInstallmentState(@NotNull InstallmentOption installment, @NotNull PaymentTransaction reader, @NotNull Transaction transaction) {
        this.installment = installment;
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

    @NotNull
    public InstallmentOption getInstallment() {
        return this.installment;
    }

    @Override
    @NotNull
    public String toString() {
        // Builds the label from the option's plan and count; for example, plan P with count 3
        // gives SelectingInstallment[P, 3].
        return "SelectingInstallment[" + this.getInstallment().getPlan() + ", " + this.getInstallment().getCount() + "]";
    }
}
