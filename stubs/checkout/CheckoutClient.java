package checkout;

/**
 * Stand-in for the client of the point-of-sale app's payment API (the Square point-of-sale SDK's
 * client, not served): the app holds one (DriverApp.getAnalyticsTracker) for the Square card
 * payment handler; its calls come with that handler.
 */
public interface CheckoutClient {
}
