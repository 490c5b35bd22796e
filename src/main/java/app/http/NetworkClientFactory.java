/*
 * Contract for a service that builds HTTP clients and reports connectivity state, with static
 * helpers that act as default method bodies. Defaults.startClient and stopClient forward to the
 * Service2 hooks. createNetworkClientWithDefaults resolves omitted arguments from a bit mask and
 * then calls the implementation.
 */
package app.http;

import java.util.List;

import kotlin.Pair;

import app.http2.ApiClient;
import app.http2.ApiConfig;
import app.http2.PaymentAction;

import lifecycle.Service2;

import kotlinx.coroutines.flow.StateFlow;

import okhttp3.OkHttpClient;

public interface NetworkClientFactory extends Service2 {
    OkHttpClient.Builder createBuilder();

    Result2 currentState();

    StateFlow<Result2> stateFlow();

    OkHttpClient getClientConfig();

    ApiClient createNetworkClient(
        ApiConfig apiConfig, PaymentAction paymentAction,
        List<Pair<String, String>> headers, String host, long connectTimeout,
        long readTimeout, long writeTimeout, Long callTimeout
    );

    final class Defaults {
        public static void startClient(NetworkClientFactory client) {Service2.ServiceHooks.notifyStart(client);}

        public static void stopClient(NetworkClientFactory client) {Service2.ServiceHooks.notifyStop(client);}

        static public ApiClient createNetworkClientWithDefaults(
            NetworkClientFactory client, ApiConfig apiConfig, PaymentAction paymentAction,
            List<Pair<String, String>> headers, String host, long connectTimeout,
            long readTimeout, long writeTimeout, Long callTimeout, int $mask, Object $handler
        ) {
            // A non-null handler is rejected, so callers pass null.
            if ($handler != null) throw new UnsupportedOperationException(
                "Super calls with default arguments not supported in this target, function: createNetworkClient"
            );
            // Bits 0x4 to 0x80 select defaults for headers through callTimeout: the API headers,
            // no host, 60 s connect, 15 s read and write, and no call timeout. apiConfig and
            // paymentAction have no default bits. Mask 0x30, for example, replaces only the
            // connect and read timeouts, with 60 and 15 seconds.
            return client.createNetworkClient(
                apiConfig, paymentAction,
                ($mask & 0x4) != 0 ? ApiHeaders.getHeaders() : headers,
                ($mask & 0x8) != 0 ? null : host,
                ($mask & 0x10) != 0 ? 60L : connectTimeout,
                ($mask & 0x20) != 0 ? 15L : readTimeout,
                ($mask & 0x40) != 0 ? 15L : writeTimeout,
                ($mask & 0x80) != 0 ? null : callTimeout
            );
        }
    }

    final class Companion {
        static final Companion Instance = new Companion();
        /**
         * Holds the Class object of this interface, returned by getInterfaceClass.
         */
        static private final Class<NetworkClientFactory> interfaceClass = NetworkClientFactory.class;

        private Companion() {}

        public final Class<NetworkClientFactory> getInterfaceClass() {return interfaceClass;}
    }

    Companion Default = Companion.Instance;
}
