/*
 * Runs a card payment through an external app, launched by an implicit intent, and reports the
 * outcome to the card payment manager. start remembers the request id and launches the activity.
 * handleActivityResult completes that same id as succeeded, with or without a parsed amount, or as
 * failed. Only one payment can be pending at a time, because a second start overwrites the id.
 */
package payment.goswiff;

import android.app.Activity;
import android.content.Intent;

import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.payment.card.CardPaymentManager;

public class GoSwiffPaymentHandler implements CardPaymentManager.PaymentProvider {


    private static int REQUEST_CODE = 53122;
    private Integer pendingRequestId;

    @Override
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        DriverApp da = (DriverApp)activity.getApplication();

        // Any other request code, a cancelled result or a non-zero response code is reported as
        // failed. The method returns true on every path.
        if(requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String responseCode = data.getStringExtra("transaction_response_code");
            String amount = data.getStringExtra("amount");

            // responseCode == "0" for success
            if(responseCode.equalsIgnoreCase("0")) {
                try {
                    // Converts back to thousandths, so "12.345" gives 12345. A missing or
                    // unparsable amount still completes as succeeded, without an amount.
                    long iAmount = Math.round(Double.parseDouble(amount) * 1000);
                    da.getCardPaymentManager().completeWithAmount(pendingRequestId,CardPaymentManager.PaymentStatus.SUCCEEDED,"GoSwiff", iAmount);
                } catch (Exception ex) {
                    da.getCardPaymentManager().complete(pendingRequestId,CardPaymentManager.PaymentStatus.SUCCEEDED,"GoSwiff");
                }
                return true;
            }
        }

        da.getCardPaymentManager().complete(pendingRequestId,CardPaymentManager.PaymentStatus.FAILED,null);
        return true;
    }

    @Override
    public void start(Integer requestId, Activity activity, CardPaymentManager.PaymentSession session) {
        pendingRequestId = requestId;

        // session.amount is in thousandths, so 12345 is sent as "12.345".
        double amount = ((double) session.amount) / 1000.0;
        Intent intent = new Intent("com.goswiff.mpos.MAKE_PAYMENT");
        intent.putExtra("amount",Double.toString(amount));
        intent.putExtra("ref_1","");
        intent.putExtra("ref_2","");
        intent.putExtra("ref_3","");
        intent.putExtra("ref_4","");
        intent.putExtra("extra",Integer.toString(requestId));
        intent.putExtra("source",activity.getApplication().getPackageName());

        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
