package torlatro;

import app.jobs.SessionManager;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.payment.card.CardPaymentManager;
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult;
import com.torlatro.sdk.ui.TorlatroResult;
import com.torlatro.sdk.ui.TorlatroResultKt;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class TorlatroPaymentHandler implements CardPaymentManager.PaymentProvider {

    private static final int TORLATRO_CARD_PAYMENT = 42069;
    private Integer pendingTransactionId = null;

    @Override
    public void start(Integer phaseId, Activity activity, CardPaymentManager.PaymentSession session) {

        if (pendingTransactionId != null) {
            Log.w("TC_TORLATRO",
                    "Suspicious call to TorlatroManager#openPaymentActivity when ongoing transaction is in progress");
        }
        SessionManager.SessionState state = ((DriverApp) activity.getApplicationContext()).getSessionManager().getSessionState();
        pendingTransactionId = phaseId;
        startPayment(activity, session.amount / 10, !state.disableTips, new TransactionReference.a_2(UUID.randomUUID().toString())
                .b("ID", phaseId.toString())
                .b("COMPANY", ((DriverApp) activity.getApplicationContext()).getSessionManager().getSession().companyId)
                .a());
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
                    TransactionReference ref = Objects.requireNonNull(completed.a().c());

                    manager.completeWithAmount(phaseId, CardPaymentManager.PaymentStatus.SUCCEEDED,
                            String.format(Locale.ROOT, "torlatro amount: %d, id: %s, ref: %s",
                                    phaseId, completed.a().d() / 100.0,
                                    ref.b()),
                            completed.a().d() * 10L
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
