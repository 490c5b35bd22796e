package network;

import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * Process-wide network settings, applied once at start: a cookie store for connections made
 * outside the dispatch client.
 */
public class NetworkConfig {
    public static void init() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }
}
