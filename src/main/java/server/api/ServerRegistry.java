/*
 * Holds a static list of server entries and the index of the current one, shared by the whole
 * process. selectServer picks the first entry whose status is 1, falling back to the current
 * index. When the choice changes, or when it is forced, selectServer clears that entry's cached
 * address and makes DispatchApi, UserApi and ZoneApi rebuild their URLs from getCurrentUrl. Each
 * entry checks itself with a status request; its callback sets status and then either notifies a
 * ServerNodeStepper passed as tag or calls selectServer again. setServers must run before any URL
 * is read, because with no entries getCurrentUrl returns null.
 */
package server.api;

import driver.auth.ServerNodeStepper;

import json.JsonObject2;

import java.net.InetAddress;
import java.net.UnknownHostException;

import net.ApiContext;
import net.ResponseCallback;
import http.UrlRequestClient;

public class ServerRegistry {
    /**
     * Sends "get=serverstatus" to "user" under the entry's "/DispatchApp/" URL, passing the
     * caller's callback and tag through.
     */
    public static class ServerStatusApi extends UrlRequestClient {
        protected ServerStatusApi(String url, ApiContext listener) {
            super(url, listener);
        }

        public void getServerStatus(ResponseCallback callback, Object tag) {
            request("user", "get=serverstatus", callback, tag);
        }
    }

    public static class ServerEntry implements ResponseCallback {
        String scheme = "https";
        String host;
        String port = "";
        InetAddress address = null;
        ServerStatusApi statusApi;
        /**
         * A no-op listener. Results of the status check arrive through this entry's
         * ResponseCallback methods instead.
         */
        ApiContext listener = new ApiContext() {
            @Override
            public void onError(int error) {}

            @Override
            public void onSuccess(int error) {}
        };
        // 0 = not checked yet, 1 = reachable, 2 = status request failed
        public int status = 0;
        String baseUrl;

        public ServerEntry(String host) {
            setUrl("https", host);
            statusApi = new ServerStatusApi(baseUrl + "/DispatchApp/", listener);
        }

        public ServerEntry(String scheme, String host) {
            setUrl(scheme, host);
            statusApi = new ServerStatusApi(baseUrl + "/DispatchApp/", listener);
        }

        public ServerEntry(String scheme, String host, String port) {
            this.scheme = scheme;
            this.host = host;
            this.port = port;

            this.baseUrl = this.scheme + "://" + this.host + this.port;
            statusApi = new ServerStatusApi(baseUrl + "/DispatchApp/", listener);
        }

        private void setUrl(String scheme, String host) {
            this.scheme = scheme;
            String[] parts = host.split(":");
            if (parts.length < 2) {
                this.host = host;
            }
            else {
                this.host = parts[0];
                this.port = parts[1];
            }
            baseUrl = this.scheme + "://" + this.host;
            if (port.length() > 0) {
                baseUrl += ":" + port;
            }
        }

        public void checkStatus() {
            // A null tag means the reply always goes to selectServer(false) rather than to a
            // stepper.
            statusApi.getServerStatus(this, null);
        }

        @Override
        public void onResponse(String requestName, Object tag, JsonObject2 data) {
            // Any reply counts as reachable; the response body is not inspected.
            status = 1;

            // With no stepper tag, the reply makes the registry re-pick a server, which may move
            // the current index to this entry.
            if (tag != null && tag instanceof ServerNodeStepper) {
                ((ServerNodeStepper)tag).onNodeError();
            } else {
                selectServer(false);
            }
        }

        @Override
        public int onError(String requestName, Object tag, int responseCode) {
            status = 2;

            if (tag != null && tag instanceof ServerNodeStepper) {
                ((ServerNodeStepper)tag).onNodeError();
            } else {
                selectServer(false);
            }

            return responseCode;
        }

        @Override
        public String toString() {
            return baseUrl;
        }
    }

    /**
     * Starts at 0, so the first checkServers call always sends checks.
     */
    static long lastRefreshTime;

    private static ServerEntry[] servers = new ServerEntry[0];
    private static int currentIndex;

    // Re-checks every server at most once every two minutes.
    public static void checkServers() {
        // 1000 * 60 * 2 is 120000 ms. A call within two minutes of the last refresh does nothing.
        if (lastRefreshTime < System.currentTimeMillis() - (1000 * 60 * 2)) {
            lastRefreshTime = System.currentTimeMillis();
            for (int i=0;i<servers.length;i++) {
                servers[i].checkStatus();
            }
        }
    }

    /**
     * Resolves the host through DNS on first use and caches the result on the entry; selectServer
     * clears the cache. The server list must not be empty, or the array access throws.
     */
    public static InetAddress getAddress() throws UnknownHostException {
        ServerEntry entry = servers[currentIndex];
        if (entry.address == null) {
            entry.address = InetAddress.getByName(entry.host);
        }
        return entry.address;
    }

    /**
     * Rebuilds the API URLs from the servers set so far (DriverApp calls it once at start).
     */
    public static void init() {
        selectServer(true);
    }

    public static String getNodeUrl() {
        return getCurrentUrl();
    }

    public static String getCurrentUrl() {
        if (servers.length > 0) {
            return servers[currentIndex].baseUrl;
        }
        else {
            return null;
        }
    }

    /**
     * firstAvailable defaults to currentIndex, so if no entry has status 1 the selection stays.
     * For example, statuses [2,1,0] with current 0 move to 1. Math.min covers an index left from a
     * longer earlier list: old index 3 with a new list of length 2 and none reachable becomes 1.
     */
    private static void selectServer(boolean force) {
        int firstAvailable = currentIndex;
        for (int i=0;i<servers.length;i++) {
            if (servers[i].status == 1) {
                firstAvailable = i;
                break;
            }
        }

        if (servers.length > 0 && (force || firstAvailable != currentIndex)) {
            currentIndex = Math.min(firstAvailable, servers.length - 1);
            servers[currentIndex].address = null;

            DispatchApi.initBaseUrl();
            UserApi.refreshUrl();
            ZoneApi.refreshUrl();
        }
    }

    /**
     * Replaces the list without resetting currentIndex, then forces a selection so every dependent
     * URL is rebuilt.
     */
    public static void setServers(ServerEntry[] newServers) {
        servers = newServers;
        selectServer(true);
    }
}
