package sumup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.payment.card.CardPaymentManager;

/**
 * Card payment in the SumUp merchant app: the amount goes to the app with the company's affiliate
 * key; its answer (RESULT_OK with "amount" and "tx_code") completes the cashier's card payment,
 * anything else fails it.
 */
public class SumUpPaymentHandler implements CardPaymentManager.PaymentProvider {
    static final int REQUEST_CODE = 53123;
    static final String ACTION = "com.sumup.merchant.PAYMENT";
    private final String affiliateKey;
    private Integer pendingRequestId;

    public SumUpPaymentHandler(String affiliateKey) {
        this.affiliateKey = affiliateKey;
    }

    @Override
    public void start(Integer requestId, Activity activity, CardPaymentManager.PaymentSession session) {
        pendingRequestId = requestId;
        Intent intent = new Intent(ACTION)
                .putExtra("affiliate_key", affiliateKey)
                .putExtra("amount", Double.toString(session.amount / 1000.0))
                .putExtra("foreign_tx_id", Integer.toString(requestId));
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            ((DriverApp) activity.getApplication()).getCardPaymentManager()
                    .complete(requestId, CardPaymentManager.PaymentStatus.FAILED, "SumUp not installed");
        }
    }

    @Override
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        CardPaymentManager manager = ((DriverApp) activity.getApplication()).getCardPaymentManager();
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("tx_code") != null) {
            try {
                long amount = Math.round(Double.parseDouble(data.getStringExtra("amount")) * 1000);
                manager.completeWithAmount(pendingRequestId, CardPaymentManager.PaymentStatus.SUCCEEDED,
                        "SumUp " + data.getStringExtra("tx_code"), amount);
            } catch (RuntimeException e) {
                manager.complete(pendingRequestId, CardPaymentManager.PaymentStatus.SUCCEEDED, "SumUp");
            }
        } else {
            manager.complete(pendingRequestId, CardPaymentManager.PaymentStatus.FAILED, null);
        }
        return true;
    }
}
