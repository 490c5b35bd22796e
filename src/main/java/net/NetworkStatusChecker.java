package net;

/**
 * Tells listeners the network status of each dispatch request (the ResultCodes flags; 0 when a
 * request went through).
 */
public interface NetworkStatusChecker {
    interface StatusListener {
        void onNetworkStatus(int info);
    }
}
