package checkout;

import android.content.Context;

/**
 * Stand-in for the point-of-sale SDK's client factory (not served): makes the client for the
 * application id DriverApp names.
 */
public class CheckoutClientFactory {
    public static CheckoutClient create(Context context, String applicationId) {
        return new PointOfSaleClient(context, applicationId);
    }
}
