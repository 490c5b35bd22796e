/*
 * Builds sample refund objects. Each of the three failure reasons gets a new ContextStringResolver
 * over the given context. The payload pairs the caller's trace id and amount with fixed
 * identifier, card scheme and masked card number strings.
 */
package app.payment5;

import android.content.Context;

import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason;
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload;

public final class RefundSamples {
    public final RefundFailureReason.NotRefundable createNotRefundable(Context context) {
        return new RefundFailureReason.NotRefundable(new ContextStringResolver(context));
    }

    public final RefundFailureReason.NotFound createNotFound(Context context) {
        return new RefundFailureReason.NotFound(new ContextStringResolver(context));
    }

    public final RefundFailureReason.TechnicalError createTechnicalError(Context context) {
        return new RefundFailureReason.TechnicalError(new ContextStringResolver(context));
    }

    /**
     * The last three fields are constants, so payloads built here differ only in trace id and
     * amount.
     */
    public final RefundPayload createPayload(long traceId, long amount) {
        return new RefundPayload(
                traceId,
                amount,
                "2420db84-6041-11ed-a687-0fe1acbcd38a",
                "VISA",
                "************0119"
        );
    }
}
