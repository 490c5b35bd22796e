/*
 * Creates OkHttp-backed ApiClients and tracks network connectivity as a Result2 state flow.
 * Between start() and stop(), an Android network callback records the capabilities of each
 * internet-capable network and republishes the combined state after every change.
 * createNetworkClient derives each client from the shared base OkHttpClient, adding a tag
 * interceptor, timeouts, a header interceptor and a fresh cookie jar. It pairs the client with an
 * AuthToken that is reused per host.
 */
package app.http;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import app.diagnostics.LoggerKt;
import app.diagnostics.Loggable;

import com.zalsavel.android.auth.okhttp.OkHttpExtKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

import app.http2.ApiClient;
import app.http2.ApiClientImpl;
import app.http2.ApiConfig;
import app.http2.AuthToken;
import app.http2.MemoryCookieJar;
import app.http2.PaymentAction;

import net.landevex.HeadersInterceptor;
import net.landevex.TagInterceptor;

import authtoken.AuthTokenImpl;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import kotlinx.coroutines.flow.StateFlow;

import okhttp3.OkHttpClient;

import auth.ServiceUrlsSource;

public final class ConnectivityNetworkClient implements NetworkClientFactory, Loggable {
    private final OkHttpClient clientBuilder;
    private final ConnectivityManager connectivityManager;
    private final ServiceUrlsSource environment;
    /**
     * Maps each host to one AuthToken. Once a 51st host is added, the oldest entry is dropped, and
     * that host gets a new token the next time it is used.
     */
    private final Map<String, AuthToken> clientsByHost;
    /**
     * Starts as Done, which is also the state when no tracked network is left.
     */
    private final MutableStateFlow<Result2> stateHolder;
    private final NetworkRequest networkRequest;
    @Override public Result2 currentState() {return stateHolder.getValue();}

    private final ConnectivityManager.NetworkCallback networkCallback;

    public ConnectivityNetworkClient(
        OkHttpClient clientBuilder, ConnectivityManager connectivityManager, ServiceUrlsSource environment
    ) {
        super();
        this.clientBuilder = clientBuilder;
        this.connectivityManager = connectivityManager;
        this.environment = environment;
        this.clientsByHost = Collections.synchronizedMap(new BoundedLinkedMap<>(50));
        this.stateHolder = StateFlowKt.MutableStateFlow(Result2.Done.INSTANCE);
        // Only networks with internet capability are reported to the callback.
        this.networkRequest = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        this.networkCallback = new ConnectivityManager.NetworkCallback() {
            // Used only by the callback's methods. Keyed by network, so a repeated report
            // overwrites the entry and onLost removes it.
            private final Map<Network, NetworkCapabilities> capabilitiesByNetwork = new LinkedHashMap<>();

            private Result2 currentState() {
                Collection<NetworkCapabilities> values = capabilitiesByNetwork.values();
                // Maps each tracked network to Idle if it is unmetered and to Loading if it is
                // metered.
                List<Result2> states = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(values, 10));
                for (NetworkCapabilities capabilities : values) {
                    states.add(resolveState(capabilities));
                }
                // An unmetered network wins over a metered one; with no network left the state is Done
                if (states.contains(Result2.Idle.INSTANCE)) return Result2.Idle.INSTANCE;
                if (states.contains(Result2.Loading.INSTANCE)) return Result2.Loading.INSTANCE;
                return Result2.Done.INSTANCE;
            }

            @Override public void onAvailable(Network network) {
                // Below API 26 the capabilities are fetched here and passed to
                // onCapabilitiesChanged. From API 26 on, Android calls onCapabilitiesChanged after
                // onAvailable by itself.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    LoggerKt.logWarning(ConnectivityNetworkClient.this, "Manually going against the Android documentation on android less than 8");
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    // A null result means no capabilities are known, and nothing is recorded for
                    // that network.
                    if (capabilities != null) onCapabilitiesChanged(network, capabilities);
                }
            }

            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                capabilitiesByNetwork.put(network, capabilities);
                // Each change publishes the state recomputed over all tracked networks, not only
                // the one that changed.
                stateHolder.setValue(currentState());
            }

            @Override public void onLost(Network network) {
                capabilitiesByNetwork.remove(network);
                stateHolder.setValue(currentState());
            }
        };
    }

    private AuthToken getOrCreateClient(ApiConfig apiConfig, String host) {
        AuthToken authToken;
        // Without a host, each call builds a new token with the flag false, and it is not cached.
        if (host == null) {
            authToken = new AuthTokenImpl(apiConfig, environment, false);
        } else {
            authToken = clientsByHost.get(host);
            // On a miss, a token is created with the flag true and stored for later clients of the
            // same host.
            if (authToken == null) {
                authToken = new AuthTokenImpl(apiConfig, environment, true);
                clientsByHost.put(host, authToken);
            }
        }
        return authToken;
    }

    private Result2 resolveState(NetworkCapabilities capabilities) {return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ? Result2.Idle.INSTANCE : Result2.Loading.INSTANCE;}

    /**
     * newBuilder shares the base client's connection pool and dispatcher, while each caller
     * changes only its own copy of the settings.
     */
    @Override public OkHttpClient.Builder createBuilder() {return clientBuilder.newBuilder();}

    @Override public String getLogTag() {return Loggable.LoggableDefaults.getDefaultLogTag(this);}

    @Override public StateFlow<Result2> stateFlow() {return FlowKt.asStateFlow(stateHolder);}

    @Override public OkHttpClient getClientConfig() {return clientBuilder;}

    @Override
    public ApiClient createNetworkClient(
        ApiConfig apiConfig, PaymentAction paymentAction,
        List<Pair<String, String>> headers, String host, long connectTimeout,
        long readTimeout, long writeTimeout, Long callTimeout
    ) {
        // A new cookie store per client, used as its cookie jar and handed to ApiClientImpl, so
        // clients never share cookies.
        MemoryCookieJar cookieStore = new MemoryCookieJar();
        AuthToken authTokenProvider = getOrCreateClient(apiConfig, host);
        OkHttpClient.Builder httpClient = createBuilder();
        // Added at index 0 so the tag interceptor runs before any interceptors the base client
        // already has.
        httpClient.interceptors().add(0, new TagInterceptor(paymentAction));
        // A null callTimeout leaves the base client's call timeout as it is. The other three
        // timeouts are always set, in seconds.
        if (callTimeout != null) httpClient.callTimeout(callTimeout, TimeUnit.SECONDS);
        return new ApiClientImpl(
            authTokenProvider,
            OkHttpExtKt.asHttpClient(
                httpClient
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                    .addInterceptor(new HeadersInterceptor(headers))
                    .cookieJar(cookieStore)
                    .build()
            ),
            cookieStore, host
        );
    }

    @Override public void start() {
        // The hooks are notified before the callback is registered, and stop does the reverse.
        // stop must follow start, because unregistering a callback that was never registered
        // throws.
        NetworkClientFactory.Defaults.startClient(this);
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }

    @Override public void stop() {
        NetworkClientFactory.Defaults.stopClient(this);
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }
}
