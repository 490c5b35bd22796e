package analytics;

import android.content.Context;

import checkout.CheckoutClient;
import checkout.PointOfSaleClient;

/**
 * Stand-in for the point-of-sale SDK's client factory (not served): makes the client for the
 * application id DriverApp names.
 */
public class AnalyticsTrackerFactory {
    public static CheckoutClient create(Context context, String applicationId) {
        return new PointOfSaleClient(context, applicationId);
    }
}
