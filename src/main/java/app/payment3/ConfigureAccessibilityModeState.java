/*
 * Immutable state for configuring the reader's accessibility mode. It carries the payment
 * transaction, reader descriptor, chosen accessibility mode, SDK transaction and the contrast
 * options on offer. It implements the card-prompt event, which exposes the mode and the options,
 * and the transaction-holder interface.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import org.jetbrains.annotations.NotNull;

import java.util.List;

import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;
import card.reader.AccessibilityMode;
import card.reader.ContrastOption;

public final class ConfigureAccessibilityModeState implements CardReaderPayment.PaymentEventState.CardPromptEvent, PaymentViewModelImpl.TransactionHolder {
    @NotNull
    private final PaymentTransaction reader;
    /**
     * reader holds the PaymentTransaction and session holds the ReaderDescriptor.
     */
    @NotNull
    private final ReaderDescriptor session;
    @NotNull
    private final AccessibilityMode accessibilityMode;
    @NotNull
    private final Transaction transaction;
    /**
     * Despite its name, this is the list of contrast options that getContrastOptions returns.
     */
    @NotNull
    private final List<ContrastOption> accessibilityModes;

    public ConfigureAccessibilityModeState(@NotNull PaymentTransaction reader, @NotNull ReaderDescriptor session, @NotNull AccessibilityMode accessibilityMode, @NotNull Transaction transaction, @NotNull List<? extends ContrastOption> accessibilityModes) {
        this.reader = reader;
        this.session = session;
        this.accessibilityMode = accessibilityMode;
        this.transaction = transaction;
        // The unchecked cast lets a list of any ContrastOption subtype be held as
        // List<ContrastOption>. The same list object is kept, not copied, so later changes made
        // through the caller's reference show up in getContrastOptions.
        this.accessibilityModes = (List<ContrastOption>) accessibilityModes;
    }

    @Override
    @NotNull
    public PaymentTransaction getPaymentTransaction() {
        return this.reader;
    }

    @Override
    @NotNull
    public ReaderDescriptor getReader() {
        return this.session;
    }

    @Override
    @NotNull
    public AccessibilityMode getMode() {
        return this.accessibilityMode;
    }

    @Override
    @NotNull
    public Transaction getTransaction() {
        return this.transaction;
    }

    @Override
    @NotNull
    public List<ContrastOption> getContrastOptions() {
        return this.accessibilityModes;
    }

    @Override
    @NotNull
    public String toString() {
        return "ConfigureAccessibilityMode";
    }
}
