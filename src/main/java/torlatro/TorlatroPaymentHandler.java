package torlatro;

import app.jobs.SessionManager;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.payment.card.CardPaymentManager;
import com.torlatro.sdk.feature.cardreader.payment.Transaction;
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;
import com.torlatro.sdk.feature.cardreader.payment.TransactionResultPayloadImpl;
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult;
import com.torlatro.sdk.ui.TorlatroResult;
import com.torlatro.sdk.ui.TorlatroResultKt;

import json.JsonException;
import json.JsonObject2;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class TorlatroPaymentHandler implements CardPaymentManager.PaymentProvider {

    private static final int TORLATRO_CARD_PAYMENT = 42069;
    private Integer pendingTransactionId = null;
    /** The amount asked of the reader (cents), used when the result does not carry the charged amount. */
    private long pendingAmount = 0;

    @Override
    public void start(Integer phaseId, Activity activity, CardPaymentManager.PaymentSession session) {

        if (pendingTransactionId != null) {
            Log.w("TC_TORLATRO",
                    "Suspicious call to TorlatroManager#openPaymentActivity when ongoing transaction is in progress");
        }
        SessionManager.SessionState state = ((DriverApp) activity.getApplicationContext()).getSessionManager().getSessionState();
        pendingTransactionId = phaseId;
        pendingAmount = session.amount / 10;
        // The reference: a fresh api reference, the phase id and the company as metadata.
        JsonObject2 reference = new JsonObject2();
        try {
            reference.put("apiReference", UUID.randomUUID().toString());
            reference.put("ID", phaseId.toString());
            reference.put("COMPANY", String.valueOf(((DriverApp) activity.getApplicationContext()).getSessionManager().getSession().companyId));
        } catch (JsonException e) {
            throw new IllegalStateException(e);
        }
        startPayment(activity, pendingAmount, !state.disableTips, TransactionReference.fromJson(reference));
    }
    /**
     * Handle the result from an activity.
     *
     * @param activity    the activity handling the incoming result
     * @param requestCode the codeword used to initiate this result
     * @param resultCode  the result code set by the requested activity
     * @param data        an intent containing the result data
     * @return always false
     */
    @Override
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, android.content.Intent data) {
        CardPaymentManager manager = ((DriverApp) activity.getApplicationContext()).getCardPaymentManager();
        Integer phaseId = pendingTransactionId;
        if (requestCode == TORLATRO_CARD_PAYMENT) {
            if (data != null) {
                TorlatroResult result = TorlatroResultKt.torlatroResult(data);

                if (result instanceof CardPaymentResult.Completed) {
                    CardPaymentResult.Completed completed = (CardPaymentResult.Completed) result;
                    Transaction.ResultPayload payload = completed.getPayload();
                    TransactionReference ref = Objects.requireNonNull(payload.getReference());
                    // The charged amount (tip included) when the reader reports it, else the amount asked.
                    long charged = payload instanceof TransactionResultPayloadImpl
                            ? ((TransactionResultPayloadImpl) payload).getAmount() : pendingAmount;

                    manager.completeWithAmount(phaseId, CardPaymentManager.PaymentStatus.SUCCEEDED,
                            String.format(Locale.ROOT, "torlatro amount: %s, id: %d, ref: %s",
                                    charged / 100.0, phaseId,
                                    ref.getValue()),
                            charged * 10L
                    );
                } else {
                    manager.complete(phaseId,
                            (result instanceof CardPaymentResult.Canceled) ?
                                    CardPaymentManager.PaymentStatus.CANCELED : CardPaymentManager.PaymentStatus.FAILED, (
                                    result instanceof CardPaymentResult.Canceled ?
                                            "Payment canceled" :
                                            "Payment failed")
                    );
                }

                pendingTransactionId = null;
            } else {
                // No result at all ends the phase as an empty result does: failed.
                manager.complete(phaseId, CardPaymentManager.PaymentStatus.FAILED, "Payment failed");
                pendingTransactionId = null;
            }
        }
        return false;
    }

    private void startPayment(Activity activity, long amount, boolean allowTip, TransactionReference reference) {
        Intent paymentIntent = new com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment.PaymentBuilder(activity)
                .setAmount(amount)
                .setReference(reference)
                .setEnabled(true)
                .setTipEnabled(allowTip)
                .build();
        activity.startActivityForResult(paymentIntent, TORLATRO_CARD_PAYMENT);
    }
}
