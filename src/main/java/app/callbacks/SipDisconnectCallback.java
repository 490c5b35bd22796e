package app.callbacks;

/**
 * Run once the SIP account is ready (or was removed).
 */
@FunctionalInterface
public interface SipDisconnectCallback {
    void run();

    default void onDisconnected() {
        run();
    }
}
