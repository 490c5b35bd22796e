package checkout;

import android.content.Intent;

/**
 * Stand-in for the client of the point-of-sale app's payment API (the Square point-of-sale SDK's
 * client, not served): the app holds one (DriverApp.getCheckoutClient) for the Square card
 * payment handler, which asks the point-of-sale app for a charge by intent and reads its answer.
 */
public interface CheckoutClient {
    /** The intent that asks the point-of-sale app to take the charge. */
    Intent createChargeIntent(ChargeRequest request);

    ChargeRequest.Success parseSuccess(Intent data);

    ChargeRequest.Error parseError(Intent data);

    /** Brings the point-of-sale app's running transaction to the front. */
    void openCurrentTransaction();

    /** The point-of-sale app is not installed: its store page is opened. */
    void onAppNotInstalled();
}
