/*
 * Card payment provider that charges through an external checkout app. start turns the session's
 * amount and currency into a charge request and launches it with request code 1.
 * handleActivityResult then turns the returned intent into a completion on the app's
 * CardPaymentManager. The request id from start is kept in pendingRequestId and reused when the
 * result arrives, so start must run before the matching result. Dialogs go to the tracked
 * CashierPaymentActivity and are skipped whenever it is not tracked.
 */
package payment.square;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import checkout.ChargeRequest;
import checkout.CheckoutClient;
import checkout.CurrencyCode;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;
import com.cyridor.driver.payment.card.CardPaymentManager;

import java.util.concurrent.TimeUnit;

public class SquarePaymentHandler implements CardPaymentManager.PaymentProvider {
    /**
     * Id of the payment in flight, set in start and reported in handleActivityResult; a later
     * start overwrites it.
     */
    private Integer pendingRequestId;

    /**
     * Shows a one-button alert; with a null listener, OK only dismisses it.
     */
    private void showDialog(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    @Override
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        DriverApp oDriverApp = (DriverApp) activity.getApplication();
        // May be null, in which case each dialog below is skipped while the payment is still
        // completed.
        DriverAppActivity oCashierActivity = oDriverApp.getActivityTracker().getActivity("CashierPaymentActivity");
        final CheckoutClient oCheckoutClient = oDriverApp.getCheckoutClient();

        // Only request code 1, the code start launches with, is handled here; any other code falls
        // through and returns false.
        if (requestCode == 1) {

            // No result data means the checkout app died or was removed; the payment is reported
            // as failed on this path.
            if (data == null) {

                oDriverApp.getCardPaymentManager().complete(
                        pendingRequestId, CardPaymentManager.PaymentStatus.FAILED, null);

                String sTitle = activity.getString(R.string.Error);
                String sMessage = activity.getString(R.string._square_uninstalled_or_crashed);
                if (oCashierActivity != null) {

                    this.showDialog(oCashierActivity, sTitle, sMessage, null);
                }
                return true;
            }
            else if (resultCode == -1) {

                // Reads the transaction id and the metadata string that start stored in the
                // request.
                ChargeRequest.Success oResult = oCheckoutClient.parseSuccess(data);

                String sTitle = activity.getString(R.string.Success);
                String sMessage =
                        activity.getString(R.string.client_transaction_id_c) + " " + oResult.clientTransactionId;
                if (oCashierActivity != null) {

                    this.showDialog(oCashierActivity, sTitle, sMessage, null);
                }

                // The request metadata holds the amount divided by 10 in start(); scale it back up
                long nAmountMinorUnits = 10L * Integer.parseInt(oResult.requestMetadata);

                // Completes with the scaled amount, so metadata "123" reports 1230, and with a
                // reference made of a fixed prefix plus the transaction id.
                oDriverApp.getCardPaymentManager()
                        .completeWithAmount(
                                pendingRequestId, CardPaymentManager.PaymentStatus.SUCCEEDED, "Square " + oResult.clientTransactionId, nAmountMinorUnits);
            }
            else {

                // The payment is marked failed before the error is parsed, so it completes whether
                // or not a dialog follows.
                oDriverApp.getCardPaymentManager().complete(
                        pendingRequestId, CardPaymentManager.PaymentStatus.FAILED, null);
                ChargeRequest.Error oErrorResult = oCheckoutClient.parseError(data);

                // A transaction already running gets a dialog whose OK button reopens it in the
                // checkout app; any other error shows the description that came back.
                if (oErrorResult.code == ChargeRequest.ErrorCode.TRANSACTION_ALREADY_IN_PROGRESS) {

                    String sTitle = activity.getString(R.string.A_transaction_is_already_in_progress);
                    String sMessage =
                            activity.getString(R.string._square_complete_current_transaction);
                    if (oCashierActivity != null) {

                        this.showDialog(oCashierActivity, sTitle, sMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                oCheckoutClient.openCurrentTransaction();
                            }
                        });
                    }
                }
                else if (oCashierActivity != null) {

                    this.showDialog(oCashierActivity, activity.getString(R.string.Error), oErrorResult.description, null);
                }
            }
            return true;
        }

        // Completes CardPaymentManager.nextRequestId, not pendingRequestId, as failed before
        // returning false.
        oDriverApp.getCardPaymentManager()
                .complete(CardPaymentManager.nextRequestId, CardPaymentManager.PaymentStatus.FAILED, null);

        return false;
    }

    @Override
    public void start(final Integer requestId, final Activity activity, CardPaymentManager.PaymentSession local) {

        // Stored before anything here can throw, so a result arriving later completes this
        // request.
        pendingRequestId = requestId;
        DriverApp oDriverApp = (DriverApp) activity.getApplication();
        final CheckoutClient oCheckoutClient = oDriverApp.getCheckoutClient();

        // Integer division drops the last digit, so 1234 becomes 123. The same value goes into the
        // metadata and is multiplied back by 10 on success, giving 1230.
        int nAmount = (int) (local.amount / 10L);
        CurrencyCode oCurrency;
        // Upper-cased before valueOf, which only accepts exact constant names.
        String sCurrency = local.job.getPricing().currency.toUpperCase();
        try {

            oCurrency = CurrencyCode.valueOf(sCurrency);
        }
        catch(IllegalArgumentException e) {

            DriverAppActivity oCashierContext = oDriverApp.getActivityTracker().getActivity("CashierPaymentActivity");

            String sMessage = activity.getString(R.string.transaction_state_error_currency_not_supported) + ": \"" + sCurrency + "\"";
            String sTitle = activity.getString(R.string.Error);
            if (oCashierContext != null) {

                this.showDialog(oCashierContext, sTitle, sMessage, null);
            }
            // Rethrown after the dialog, so the caller sees the unsupported currency and no charge
            // is launched.
            throw(e);
        }

        // 3200 ms timeout; the metadata carries the divided amount, so the result handler can
        // rebuild it without other state.
        ChargeRequest oRequest = new ChargeRequest.Builder(nAmount, oCurrency)
                .setTimeout(3200L, TimeUnit.MILLISECONDS)
                .setRequestMetadata(Integer.toString(nAmount))
                .build();

        try {

            Intent oIntent = oCheckoutClient.createChargeIntent(oRequest);
            // The result comes back to handleActivityResult with request code 1.
            activity.startActivityForResult(oIntent, 1);
        }
        catch (ActivityNotFoundException ex) {

            // No app can take the charge intent, so no result will arrive. The user is told, the
            // client is notified, and the request is completed as failed at once.
            String sMessage = activity.getString(R.string._square_not_installed);
            String sTitle = activity.getString(R.string.Error);

            DriverAppActivity oFragmentActivity = oDriverApp.getActivityTracker().getActivity("CashierPaymentActivity");
            if (oFragmentActivity != null) {

                this.showDialog(oFragmentActivity, sTitle, sMessage, null);
            }
            oCheckoutClient.onAppNotInstalled();
            oDriverApp.getCardPaymentManager()
                    .complete(requestId, CardPaymentManager.PaymentStatus.FAILED, null);
        }
    }
}
