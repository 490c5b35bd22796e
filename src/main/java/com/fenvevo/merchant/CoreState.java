package com.fenvevo.merchant;

import android.content.Context;
import android.content.SharedPreferences;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import java.util.UUID;
import okhttp3.OkHttpClient;
import org.greenrobot.eventbus.EventBus;
import toothpick.Scope;
import toothpick.Toothpick;
import toothpick.config.Module;

/**
 * The merchant library's state: the application context, the injection scope that builds its objects (the signed-in
 * user, the HTTP client, location, tracking), the event bus, the backend URLs and the connected reader.
 */
public final class CoreState {
    /** Setting for the merchant JSON-RPC server; the endpoints (payment, common, user, shelf, auth) follow it. */
    public static final String DEFAULT_API_BASE_URL = "http://localhost:8086/";

    private static CoreState sInstance;
    private static String sApiBaseUrl = DEFAULT_API_BASE_URL;
    private static String sApiTransactionGatewayUrl = DEFAULT_API_BASE_URL + "txgw/";
    private static ConnectionMode sConnectionMode;
    private static ReaderType sReaderType;
    private static final EventBus sBus = EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).build();

    private final Context mContext;
    private final Scope mScope;
    private final UserPreferences mUserPreferences;

    /** The device id the library sends with every request, kept in the library's preferences. */
    public static final class UserPreferences {
        private final SharedPreferences mPreferences;

        UserPreferences(Context context) {
            mPreferences = context.getSharedPreferences("merchant_core", Context.MODE_PRIVATE);
        }

        public UUID getDeviceUUID() {
            String id = mPreferences.getString("device_uuid", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                mPreferences.edit().putString("device_uuid", id).apply();
            }
            return UUID.fromString(id);
        }
    }

    private CoreState(Context context, Module module) {
        mContext = context.getApplicationContext();
        mUserPreferences = new UserPreferences(mContext);
        mScope = Toothpick.openScope(this);
        mScope.installModules(module);
    }

    /** Sets the library up once; later calls keep the first state. */
    public static synchronized CoreState init(Context context, Module module) {
        if (sInstance == null) {
            sInstance = new CoreState(context, module);
        }
        return sInstance;
    }

    public static CoreState Instance() {
        if (sInstance == null) {
            throw new IllegalStateException("The merchant library is not initialised");
        }
        return sInstance;
    }

    /** Drops the state (sign-out, tests). */
    public static synchronized void reset() {
        if (sInstance != null) {
            Toothpick.closeScope(sInstance);
            sInstance = null;
        }
        sReaderType = null;
        sConnectionMode = null;
    }

    /** The instance the scope provides for [type], or null when the library has none. */
    public <T> T get(Class<T> type) {
        try {
            return mScope.getInstance(type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void inject(Object target) {
        Toothpick.inject(target, mScope);
    }

    public Context getContext() {
        return mContext;
    }

    public UserPreferences getUserPreferences() {
        return mUserPreferences;
    }

    /** The library runs inside the driver app, not as a separate merchant app. */
    public static boolean isSDK() {
        return true;
    }

    /** Requests go straight to the backend, never through a local debugging proxy. */
    public static boolean isProxyMode() {
        return false;
    }

    public static String getApiBaseUrl() {
        return sApiBaseUrl;
    }

    public static String getApiTransactionGatewayUrl() {
        return sApiTransactionGatewayUrl;
    }

    /** Points the library at a merchant server (a setting); the transaction gateway lives under it. */
    public static void setApiBaseUrl(String baseUrl) {
        sApiBaseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        sApiTransactionGatewayUrl = sApiBaseUrl + "txgw/";
    }

    public static ConnectionMode getConnectionMode() {
        return sConnectionMode;
    }

    public static ReaderType getReaderType() {
        return sReaderType;
    }

    /** Records how the card reader in use is connected. */
    public static void setReader(ReaderType readerType, ConnectionMode connectionMode) {
        sReaderType = readerType;
        sConnectionMode = connectionMode;
    }

    public static EventBus getBus() {
        return sBus;
    }

    /** The default bindings: one signed-in user, one HTTP client, location and tracking for the app. */
    public static Module defaultModule(final Context context) {
        return new Module() {{
            bind(UserModel.class).toInstance(new UserModel());
            bind(OkHttpClient.class).toInstance(new OkHttpClient());
            bind(android.location.LocationManager.class).toInstance(
                    (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
            bind(android.content.Context.class).toInstance(context);
            if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                    == com.google.android.gms.common.ConnectionResult.SUCCESS) {
                bind(com.google.android.gms.location.SettingsClient.class)
                        .toInstance(com.google.android.gms.location.LocationServices.getSettingsClient(context));
                bind(com.google.android.gms.location.FusedLocationProviderClient.class)
                        .toInstance(com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context));
                bind(LocationManager.class).to(com.fenvevo.merchant.location.GoogleLocationServicesManager.class);
            } else {
                bind(LocationManager.class).to(com.fenvevo.merchant.location.AndroidLocationManager.class);
            }
            bind(EventTracker.class).toInstance(new EventTracker());
        }};
    }
}
