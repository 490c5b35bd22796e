/*
 * Builds sample payment results and failures. createResultPayload puts the trace id and an
 * optional gratuity into a JSON reference. It then builds a transaction request with fixed card
 * and terminal values and turns it into a result payload through outcomeOf. The two failure
 * builders each wrap a new ContextStringResolver over the given context.
 */
package app.payment5;

import android.content.Context;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;
import com.torlatro.sdk.feature.cardreader.payment.PaymentFailure;
import com.torlatro.sdk.feature.cardreader.payment.TransactionOutcomeKt;

import app.cardpayment.TransactionRequest;

import json.JsonObject2;

public final class TransactionSamples {
    public final Transaction.ResultPayload createResultPayload(String traceId, long amount, Long gratuityAmount) {
        // A null gratuity counts as zero: an amount of 1000 with a gratuity of 150 gives 1150, and
        // with null it gives 1000.
        long realAmount = amount + (gratuityAmount != null ? gratuityAmount : 0);
        JsonObject2 referenceData = new JsonObject2();
        referenceData.put("apiReference", traceId);

        // A null gratuity leaves the key out of the reference entirely rather than storing zero.
        if (gratuityAmount != null) {
            referenceData.put("gratuityAmount", gratuityAmount);
        }
        TransactionReference trRef = TransactionReference.fromJson(referenceData);
        // The request carries the total including gratuity, so the amount passed in is not the
        // amount the request holds whenever a gratuity is given.
        TransactionRequest trRequest = new TransactionRequest(
                "state",
                "result",
                realAmount,
                true,
                false,
                false,
                null,
                null,
                "A0000000031010",
                "01086BED527FDA321CC8718F44839CD909378B4C",
                "G5363OXS4K",
                "VISA",
                null,
                "CONTACTLESS_EMV",
                "None",
                "0000000000",
                null,
                "************0119",
                "Visa Credit",
                "123456",
                "bdcf72bc-6037-11ed-a055-e2294a8ade3d",
                null,
                null,
                null,
                0L,
                0,
                null,
                null,
                null,
                trRef
        );
        return TransactionOutcomeKt.outcomeOf(trRequest);
    }

    public final PaymentFailure.Declined createDeclined(Context context) {
        return new PaymentFailure.Declined(new ContextStringResolver(context));
    }

    public final PaymentFailure.Timeout createTimeout(Context context) {
        return new PaymentFailure.Timeout(new ContextStringResolver(context));
    }
}
