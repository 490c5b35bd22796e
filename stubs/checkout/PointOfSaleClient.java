package checkout;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the point-of-sale SDK's client (not served): the charge goes to the point-of-sale
 * app as an intent with the request in its extras; the answer comes back in the result's extras.
 */
public class PointOfSaleClient implements CheckoutClient {
    public static final String ACTION_CHARGE = "checkout.action.CHARGE";
    public static final String ACTION_OPEN_TRANSACTION = "checkout.action.OPEN_TRANSACTION";
    public static final String POINT_OF_SALE_PACKAGE = "checkout.pointofsale";

    private final Context context;
    private final String applicationId;

    public PointOfSaleClient(Context context, String applicationId) {
        this.context = context;
        this.applicationId = applicationId;
    }

    @Override
    public Intent createChargeIntent(ChargeRequest request) {
        return new Intent(ACTION_CHARGE).setPackage(POINT_OF_SALE_PACKAGE)
                .putExtra("application_id", applicationId)
                .putExtra("amount", request.amount)
                .putExtra("currency", request.currency.code)
                .putExtra("timeout_ms", request.timeoutMillis)
                .putExtra("request_metadata", request.requestMetadata);
    }

    @Override
    public ChargeRequest.Success parseSuccess(Intent data) {
        return new ChargeRequest.Success(data.getStringExtra("client_transaction_id"), data.getStringExtra("request_metadata"));
    }

    @Override
    public ChargeRequest.Error parseError(Intent data) {
        ChargeRequest.ErrorCode code;
        try {
            code = ChargeRequest.ErrorCode.valueOf(String.valueOf(data.getStringExtra("error_code")));
        } catch (IllegalArgumentException e) {
            code = ChargeRequest.ErrorCode.UNEXPECTED;
        }
        return new ChargeRequest.Error(code, data.getStringExtra("error_description"));
    }

    @Override
    public void openCurrentTransaction() {
        start(new Intent(ACTION_OPEN_TRANSACTION).setPackage(POINT_OF_SALE_PACKAGE));
    }

    @Override
    public void onAppNotInstalled() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + POINT_OF_SALE_PACKAGE)));
    }

    private void start(Intent intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
            // Neither the point-of-sale app nor a store is on this device.
        }
    }
}
