/*
 * Immutable state for the scheduling event. It holds a delay in milliseconds, an SDK transaction
 * reference, a gratuity mode and a retry count. It refers to the transaction only by reference and
 * does not implement the transaction-holder interface.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;

import org.jetbrains.annotations.NotNull;

import app.cardpayment.GratuityMode;

public final class SchedulingState implements CardReaderPayment.PaymentEventState.SchedulingEvent {
    /**
     * Stored as given, so zero or a negative value is kept without any range check.
     */
    private final long delayMillis;
    @NotNull
    private final TransactionReference reference;
    /**
     * Despite its name, schedule holds a GratuityMode, and getSchedule returns it.
     */
    @NotNull
    private final GratuityMode schedule;
    /**
     * A long stored without bounds, in the same way as delayMillis.
     */
    private final long retryCount;

    public SchedulingState(long delayMillis, @NotNull TransactionReference reference, @NotNull GratuityMode schedule, long retryCount) {
        this.delayMillis = delayMillis;
        this.reference = reference;
        this.schedule = schedule;
        this.retryCount = retryCount;
    }

    public final long getDelayMillis() {
        return this.delayMillis;
    }

    public final long getRetryCount() {
        return this.retryCount;
    }

    @NotNull
    public final TransactionReference getReference() {
        return this.reference;
    }

    @NotNull
    public final GratuityMode getSchedule() {
        return this.schedule;
    }

    @Override
    @NotNull
    public String toString() {
        return "Scheduling";
    }
}
