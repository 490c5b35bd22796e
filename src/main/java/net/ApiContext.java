package net;

/**
 * Told the outcome of each dispatch request a RequestClient sends: NetworkManager for the app's
 * network status, or a caller's own listener. statusCode carries the ResultCodes bits.
 */
public interface ApiContext {
    void onError(int statusCode);

    void onSuccess(int statusCode);
}
