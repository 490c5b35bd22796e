/*
 * Builds and wires the driver app's managers once per process, in onCreate, and hands them out
 * through getters to activities and other components, with a static instance for code that has no
 * activity at hand. Construction order matters: the settings are read first, then network, GPS,
 * storage and the session manager, then the components that take the session, the job manager or
 * the job controller; server settings reach the auth manager only once it exists. The class also
 * tracks whether the app is in the foreground and whether the process went away while a session
 * was open, using the "TCLocationTracker" preferences that also store timestamped warnings. Calls
 * to a client go first to a registered event executor, then to SIP while a session is active, and
 * otherwise to the phone dialer. The navigation app is chosen from a preference, with a fallback
 * to the system default.
 */
package com.cyridor.driver.app;

import app.jobs.AlarmController;
import app.jobs.BankAccountManager;
import app.jobs.BusManager;
import app.jobs.DispatchController;
import app.jobs.DocumentManager;
import app.jobs.JobController;
import app.jobs.JobManager;
import app.jobs.JobOfferManager;
import jobs.LocationWatchdog;
import app.jobs.PendingRatingManager;
import app.jobs.PermitUploader;
import app.jobs.SessionManager;
import app.jobs.ShiftLimitNotifier;
import app.jobs.ShiftTraceManager;
import app.jobs.SmsAlertManager;
import app.jobs.UserInfoCache;
import jobs.ZoneButtonManager;
import app.jobs.ZoneCheckInManager;

import app.dispatch.ui.DurationUnitFormatter;
import navigation.GoogleNavigator;
import app.dispatch.ui.JobStateResources;
import app.dispatch.ui.JobTabListener;
import app.dispatch.ui.NavigationLauncher;
import navigation.OsDefaultNavigator;
import app.dispatch.ui.SygicNavigator;
import app.dispatch.ui.WazeNavigator;

import activitytracking.ActivityTracker;
import activitytracking.ActivityTrackerImpl;
import checkout.CheckoutClient;
import checkout.CheckoutClientFactory;
import driver.auth.AuthManager;
import cardpay.CardPayController;
import commands.ApiCommand;
import commands.UserRequests;
import app.traffic.UidTrafficSource;
import countdown.CountdownController;
import driverevents.DriverEvents;
import driverevents.PaymentTerminalManager;
import util.ErrorLog;
import app.obnedex.EventDispatcher;
import quanetro.location.FixProvider;
import quanetro.location.LocationFix;
import app.util2.TimeFormatter;
import gps.GpsSource;
import gps.GpsSourceImpl;
import id.DeviceIdRegistry;
import model.Job;
import jobalerts.JobAlertManager;
import jobsource.JobSource;
import jobsource.JobSourceRegistry;
import json.JsonException;
import json.JsonObject2;
import locationfix.LocationFixImpl;
import app.maps.MapsCacheLoader;
import app.mapsapi.MapsLoader;
import app.maps2.MapsService;
import maps.MapsManager;
import app.messages2.ChatManager;
import app.messages2.ChatNotifier;
import app.meter2.FareController;
import network.NetworkConfig;
import network.NetworkManager;
import chat.ChatHandler;
import positioning.GpsManager;
import app.receipt.ReceiptSender;
import app.receipt2.ReceiptHistory;
import app.route.RouteTracker;
import app.screens.MainMenuFragment;
import server.api.ServerRegistry;
import sipcall.SipCallManager;
import gardaria.quanetro.EnvironmentApiConfig;
import dispatch.storage.DispatchStore;
import tariff.TariffSelector;
import quanetro.QuanetroEngine;
import tracking.LocationReporter;
import transport.UdpPacketUploader;
import phone.SipPhoneService;
import voip.SipCallStarter;
import warnings.WarningNotifier;
import torlatro.TorlatroAuthConfig;
import torlatro.TorlatroConfigBuilder;
import torlatro.TorlatroLauncher;
import torlatro.TorlatroOptions;
import torlatro.TorlatroSession;
import auth.AuthState2;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvevo.merchant.api.SumUpState;
import com.cyridor.common.data.schedule.ScheduleStack;
import com.cyridor.common.data.tariff.Tariff;
import com.cyridor.common.data.tariff.TariffUtils;
import com.cyridor.common.data.quanetro.QuanetroConfiguration;
import com.cyridor.common.data.user.connection.MessageStats;
import com.cyridor.common.data.user.connection.PingResponse;
import com.cyridor.common.obnedex.executor.ActionResultHandler;
import com.cyridor.dispatch.activity.GoogleMap;
import com.cyridor.dispatch.activity.JobViewTabActivity;
import com.cyridor.dispatch.activity.SipCallActivity;
import com.cyridor.dispatch.service.SessionService;
import com.cyridor.dispatch.service.SessionServiceController;
import com.cyridor.dispatch.sip.SipCall;
import com.cyridor.dispatch.sip.SipPhoneController;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.activity.MainActivity;
import com.cyridor.driver.app.context.DriverAppActivity;
import com.cyridor.driver.app.geo.LocationLossReceiver;
import com.cyridor.driver.obnedex.DongleExecutor;
import com.cyridor.driver.app.quanetro.activity.components.SoldeNorAlertDialog;
import com.cyridor.driver.payment.CashierPaymentManager;
import com.cyridor.driver.payment.card.CardPaymentManager;
import com.cyridor.driver.settings.ServerSettings;
import com.cyridor.envelope.manager.TextMessageManager;
import com.cyridor.geo.data.MapsProxyMeta;
import com.torlatro.sdk.TorlatroSDKLifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Besides holding the managers, it fans job-tab events out to every registered JobViewTabActivity
 * and supplies the WorkManager configuration.
 */
public class DriverApp extends MultiDexApplication implements JobTabListener, androidx.work.Configuration.Provider {

    /**
     * Set near the end of onCreate, so any component built earlier that calls getInstance() while
     * it is being constructed gets null.
     */
    static private DriverApp instance;
    /**
     * Null until initSharedState runs, and getSharedState returns whatever is stored at that
     * moment.
     */
    static private MapsCacheLoader sharedState;

    /**
     * Read by resolveClass; onCreate adds GoogleMap mapped to itself before super.onCreate() when
     * the gmaps boolean resource is true.
     */
    protected static final HashMap<Class<?>, Class<?>> classMappings = new HashMap<>();

    /**
     * URI schemes of navigation apps that accept navigation requests from other apps
     */
    public static String[] navigationPackages = new String[] {
            "google.navigation",
    };

    private AlarmController alarmController;
    private SessionServiceController sessionServiceController;
    private CardPayController cardPayController;
    private Handler handler;
    private CashierPaymentManager cashierPaymentManager;
    private ActivityTracker activityTracker;
    private PaymentTerminalManager paymentTerminalManager;
    private ServerSettings serverSettings;
    /**
     * While this is null, triggerNavigationEvent, triggerCallClientEvent and hasCallClientAction
     * all return false, and callClient falls through to SIP or the dialer.
     */
    private EventDispatcher navigationProvider;
    private ZoneButtonManager zoneButtonManager;
    private SmsAlertManager smsAlertManager;
    private PermitUploader permitUploader;
    private ShiftTraceManager shiftTraceManager;
    private RouteTracker routeTracker;
    private ChatNotifier chatNotifier;
    private ShiftLimitNotifier shiftLimitNotifier;
    private CardPaymentManager cardPaymentManager;
    private PendingRatingManager pendingRatingManager;
    private BankAccountManager bankAccountManager;
    private GpsSource locationService;
    private LocationWatchdog locationTracker;
    private DispatchController dispatchController;
    private SessionManager sessionManager;
    private AuthManager authManager;
    private MapsManager mapsManager;
    private JobManager dispatchManager;
    private JobOfferManager geoManager;
    private JobController driverManager;
    private DispatchStore dispatchStore;
    private DocumentManager documentManager;
    private GpsManager gpsManager;
    private NetworkManager networkManager;
    private NotificationManager notificationManager;
    private ChatHandler chatHandler;
    private ReceiptSender receiptSender;
    private ReceiptHistory receiptHistory;
    private CheckoutClient checkoutClient;
    private SipCallManager sipCallManager;
    private UserInfoCache userInfoCache;
    private JobSource jobSource;
    private FareController tariffSelector;
    private LocationReporter locationReporter;
    private CountdownController statusManager;
    private ChatManager chatManager;
    /**
     * Assigned on the last line of onCreate, one step after dispatchListener is registered; a
     * NullPointerException from an earlier use is caught inside onStateChanged.
     */
    WarningNotifier warningNotifier;
    private ZoneCheckInManager zoneCheckInManager;
    private QuanetroEngine quanetroEngine;
    private BusManager busManager;
    JobAlertManager jobAlertManager;
    private AuthState2 torlatroState = null;
    /**
     * True when the branded string resource is non-empty, as set in onCreate.
     */
    boolean branded = false;
    Class<?> lastActivityClass = null;
    /**
     * Holds the KILLED flag left by the previous process, read once in onCreate; clearKilledByOs
     * resets only this in-memory copy.
     */
    private boolean killedByOs = false;

    /**
     * Registered on the session manager at the end of onCreate; after each ping response it checks
     * whether outgoing datagrams or mail have been waiting too long and shows a communication
     * warning if so.
     */
    SessionManager.StateListener dispatchListener = new SessionManager.StateListener() {

        // Stale only when something is queued, the last queued timestamp is set, and its age
        // exceeds 60000 ms. Example: queued = 3, queued_ts = now - 61000 gives 61000 > 60000, so
        // stale; an age of exactly 60000 is not.
        boolean isStale(MessageStats.DatagramStats datagramStats) {
            // An empty queue has nothing waiting, so it cannot be stale.
            if (datagramStats.queued == 0)
                return false;

            // A zero timestamp is treated as unknown rather than as very old, which would
            // otherwise always exceed the limit.
            if (datagramStats.last.queued_ts == 0L)
                return false;

            // The age is measured against SessionManager.currentServerTime(), not
            // System.currentTimeMillis().
            return SessionManager.currentServerTime() - datagramStats.last.queued_ts > 60000;
        }

        @Override
        public void onStateChanged(int event, Object arg) {
            // 15: ping response received
            if (event != 15) return;

            try {
                PingResponse pingResponse = getSessionManager().getPingResponse();

                // With no ping response stored yet there is nothing to check.
                if (pingResponse == null) return;

                // Either the datagram or the mail channel being stale produces a single warning.
                if (isStale(pingResponse.msg_stats.datagram) ||
                        isStale(pingResponse.msg_stats.mail)) {

                    warningNotifier.show(
                            getString(R.string._warning_communication_title),
                            getString(R.string._warning_communication_error));
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };

    /**
     * Starts true, because no lifecycle event has arrived yet when the application is created.
     */
    boolean inForeground = true;

    /**
     * Added to ProcessLifecycleOwner in onCreate, so ON_START and ON_STOP fire when the app as a
     * whole enters or leaves the foreground, not for each activity.
     */
    LifecycleObserver lifecycleObserver = new LifecycleObserver() {

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onAppBackgrounded() {
            inForeground = false;
            // Backgrounding with an open session stores KILLED = true; if the process ends before
            // ON_START clears it, the next onCreate reads true into killedByOs.
            setKilledFlag(getSessionManager().hasSession());
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onAppForegrounded() {
            inForeground = true;
            // Coming back to the foreground proves the process survived, so the stored flag is
            // cleared.
            setKilledFlag(false);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            // The warning is recorded only when a session is open.
            if (getSessionManager().hasSession()) {
                Logger.getLogger("[TCLocationTracker]").info("Driver app was destroyed");
                DriverApp.this.reportWarning(MainMenuFragment.WarningReason.WARNING_APP_KILLED);
            }
        }
    };

    /**
     * Called by the FareController with a job id; the dialog work is posted to the handler, which
     * onCreate created on the main thread, so the dialog is built there.
     */
    FareController.TariffCallback tariffDialogListener = new FareController.TariffCallback() {
        @Override
        public void onJobSelected(long jobId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Chooses the initial tariff for the job before checking whether there is an
                    // activity to show it in.
                    TariffSelector.SoldeNor selection = buildTariffResult(jobId);
                    DriverAppActivity activity = activityTracker.getCurrentActivity();

                    // With no current activity there is nowhere to attach the dialog, so nothing
                    // is shown and the tariff stays as it was.
                    if (activity == null) {
                        return;
                    }

                    QuanetroConfiguration config = driverManager.getQuanetroConfig();
                    // Offers the configuration's tariff_options, and passes the driver's choice
                    // back to the FareController together with the same job id.
                    SoldeNorAlertDialog dialog = new SoldeNorAlertDialog(activity, config.tariff_options, new SoldeNorAlertDialog.SoldeNorListener() {
                        @Override
                        public void onTariffSelected(Tariff tariff, ScheduleStack.ScheduleDescription scheduleDescription) {
                            tariffSelector.onTariffChanged(tariff, scheduleDescription, jobId);
                        }
                    });
                    // selection.tariff is null when the configuration has no tariffs, because
                    // buildTariffResult then returns SoldeNor(null, null).
                    dialog.setSelectedTariff(selection.tariff);
                }
            });
        }
    };

    /**
     * Shared by the QuanetroEngine and the LocationReporter; each getFix() call wraps the
     * watchdog's latest fix at that moment.
     */
    FixProvider locationFixProvider = new FixProvider() {
        @Override
        public LocationFix getFix() {
            return new LocationFixImpl(getLocationTracker().getLastFix());
        }
    };

    /**
     * Null until onCreate creates a SipPhoneController; callClient dereferences it on the SIP
     * path.
     */
    SipPhoneService sipBackend = null;

    /**
     * Open job tab screens that receive badge and tab-selection updates; addJobViewTab skips
     * duplicates and removeJobViewTab is a no-op for an unknown activity.
     */
    private ArrayList<JobViewTabActivity> jobViewTabs = new ArrayList<>();

    /**
     * Each call replaces the previous loader, and getSharedState returns it typed as MapsLoader.
     */
    public static void initSharedState(MapsService mapsService) {
        DriverApp.sharedState = new MapsCacheLoader(mapsService);
    }

    public static DriverApp getInstance() {
        return instance;
    }

    public static Class<?> getMainActivityClass() {
        return MainActivity.class;
    }

    public static MapsLoader getSharedState() {
        return DriverApp.sharedState;
    }

    /**
     * The client name passed to MapsProxyMeta is fixed; only the version and cache key vary.
     */
    public static MapsProxyMeta getMapsProxyMeta(String version, int cacheKey) {
        return MapsProxyMeta.build("android-driver", version, cacheKey);
    }

    public static DriverApp fromActivity(DriverAppActivity activity) {
        // The cast assumes the manifest's application class is DriverApp; any other Application
        // would throw ClassCastException.
        return (DriverApp) activity.getApplication();
    }

    private void initTorlatroSdk() {
        String clientId = getString(R.string.zalsavel_client_id);
        String redirectUri = getString(R.string.oauth_redirect_url_scheme) + "://" + getString(R.string.zalsavel_redirect_url_host);
        TorlatroAuthConfig authInfo = new TorlatroAuthConfig();
        authInfo.setClientId(clientId);
        authInfo.setRedirectUrl(redirectUri);
        // The payment account's server: a setting beside the dispatch server's (prefs "server_settings").
        authInfo.setServerUrl(getSharedPreferences("server_settings", MODE_PRIVATE).getString("torlatro_server", authInfo.getServerUrl()));
        TorlatroOptions config = new TorlatroOptions();
        config.setEnabled(false);
        // The lambda reads the preference each time the SDK asks, so a later change to
        // attempt_report_server is picked up without a restart; null is returned when the value is
        // unset.
        config.setAttemptReportServer(() -> getSharedPreferences("server_settings", MODE_PRIVATE).getString("attempt_report_server", null));
        TorlatroConfigBuilder sdkBuilder = TorlatroConfigBuilder.create(getApplicationContext(), authInfo, config);
        sdkBuilder.setVerbose(false);
        sdkBuilder.addFeature(com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature.CardReaderFeatureImpl);
        TorlatroLauncher.start(sdkBuilder);
        // Ties the SDK to the whole process's foreground and background transitions.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new TorlatroSDKLifecycle());
        // Observed forever on the application object, which lives as long as the process.
        // torlatroState stays null until the first emission, so isTorlatroLoggedIn() is false until
        // then.
        TorlatroSession.Companion.getInstance().getAuthState().observeForever(new Observer<AuthState2>() {
            @Override
            public void onChanged(AuthState2 authState) {
                torlatroState = authState;
            }
        });
    }

    /**
     * The flag started says whether the SIP backend started the call: true opens the call screen, false
     * only shows a toast.
     */
    private void startSipCall(Context context, SipCall sipCall, boolean started) {
        // Invoked as the callback of sipBackend.initiateCall; the activity is started from the
        // caller's context, while the toast uses the application context.
        if (started) {
            Intent intent = new Intent(context, SipCallActivity.class);
            context.startActivity(intent);
        } else {
            Toast.makeText(DriverApp.this, "Call could not be initiated", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the registered replacement, or the class itself when there is none; with the gmaps
     * resource on, GoogleMap resolves to GoogleMap.
     */
    public static Class<?> resolveClass(Class<?> c1) {
        Class d1 = classMappings.get(c1);
        if (d1 != null) return d1;
        return c1;
    }

    public DocumentManager getDocumentManager() {
        return documentManager;
    }

    public void stopSessionService() {
        // Stops the Android service before the controller, the reverse of startSessionService.
        stopService(new Intent(this, SessionService.class));
        sessionServiceController.stop();
    }

    public ActivityTracker getActivityTracker() {
        return this.activityTracker;
    }

    public void removeJobViewTab(JobViewTabActivity activity) {
        jobViewTabs.remove(activity);
    }

    public PaymentTerminalManager getPaymentTerminalManager() {
        return paymentTerminalManager;
    }

    public void setNavigationProvider(EventDispatcher eventDispatcher) {
        navigationProvider = eventDispatcher;
    }

    public SipCallManager getSipCallManager() {
        return sipCallManager;
    }

    public void setLastActivityClass(Class<?> clazz) {
        this.lastActivityClass = clazz;
    }

    public BankAccountManager getBankAccountManager() {
        return bankAccountManager;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Update server config settings. This is used at app start and when the server config has been changed.
     * @param serverSettings settings to save and apply
     */
    public void applyServerSettings(ServerSettings serverSettings) {
        // Must run after authManager exists; onCreate calls it only once the AuthManager is built.
        this.serverSettings = serverSettings;
        authManager.setUseCache(serverSettings.use_cache_lookup);
        authManager.setServerConfig(new AuthManager.ServerConfig(serverSettings.auth_server.protocol, serverSettings.auth_server.domain));
        authManager.setCachingEnabled(serverSettings.auth_server.use_auth_server);
        EnvironmentApiConfig.setCustomBaseUrl(serverSettings.meter_shift_server);

        // Only when the auth server is off is the server list pinned to the single service_server
        // entry; the port gains a colon prefix, so 8080 becomes ":8080". With the auth server on,
        // ServerRegistry is left as it is.
        if (!serverSettings.auth_server.use_auth_server) {
            ServerRegistry.setServers(new ServerRegistry.ServerEntry[]{new ServerRegistry.ServerEntry(serverSettings.service_server.protocol, serverSettings.service_server.domain, ":" + serverSettings.service_server.port)});
        }
    }

    public void notifyJobViewTabs(JobViewTabActivity.JobTab tab, int value) {
        // Every registered tab gets the same badge value for the given tab.
        for (JobViewTabActivity tabs : jobViewTabs) {
            tabs.setTabBadge(tab, value);
        }
    }

    public CountdownController getStatusManager() {
        return statusManager;
    }

    public boolean triggerNavigationEvent(String event, String data, ActionResultHandler handler) {
        if (navigationProvider != null) {
            // The result is whatever the dispatcher reports, which tells the caller whether an
            // executor handled the event.
            return navigationProvider.trigger(event, data, handler);
        }
        return false;
    }

    public JobManager getDispatchManager() {
        return dispatchManager;
    }

    /**
     * Sends CALL_CLIENT with a JSON body {"job_id": <id>} and no-op callbacks. It returns false
     * when there is no dispatcher or the JSON cannot be built, and callClient then uses its own
     * calling paths.
     */
    public boolean triggerCallClientEvent(long jobId) {
        if (navigationProvider != null) {
            try {
                JsonObject2 args = new JsonObject2();
                args.put("job_id", jobId);
                return navigationProvider.trigger(DriverEvents.Event.CALL_CLIENT.getName(), args.toString(), new ActionResultHandler() {
                    @Override
                    public void onDone(String event, String data, boolean success, Object result) {
                    }

                    @Override
                    public void onFailure(Throwable e) {
                    }
                });
            } catch (JsonException e) {
                ErrorLog.error("Failed to trigger '" + DriverEvents.Event.CALL_CLIENT.getName() + "' event.", e);
                e.printStackTrace();
            }
        }
        return false;
    }

    public JobOfferManager getGeoManager() {
        return geoManager;
    }

    public boolean isKilledByOs() {
        return this.killedByOs;
    }

    public JobController getDriverManager() {
        return driverManager;
    }

    public boolean hasCallClientAction() {
        if (this.navigationProvider != null) {
            // True only when an executor is registered for CALL_CLIENT, without triggering it.
            return navigationProvider.hasExecutor(DriverEvents.Event.CALL_CLIENT.getName());
        }

        return false;
    }

    public ReceiptSender getReceiptSender() {
        return receiptSender;
    }

    /** The receipts of this run's finished jobs (the transactions screen), newest first. */
    public ReceiptHistory getTerminalManager() {
        return receiptHistory;
    }

    public ChatHandler getChatHandler() {
        return chatHandler;
    }

    public LocationWatchdog getLocationTracker() {
        return this.locationTracker;
    }

    public GpsSource getLocationService() {
        return locationService;
    }

    public MapsManager getMapsManager() {
        return this.mapsManager;
    }

    public ChatManager getChatManager() {
        return chatManager;
    }

    /**
     * The preference defaults to R.string.default_navigation. Each named app is returned only when
     * the preference matches it and isNavigationAppInstalled finds that string as a URI scheme. In
     * every other case the system default is returned and stored as the new preference. Example:
     * the preference is Waze but Waze is not installed, so OsDefaultNavigator is returned and
     * os_default_nav is saved, and the next call skips the check.
     */
    public NavigationLauncher.Navigator getNavigator() {
        String navigation = getString(R.string.default_navigation);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // getDefaultSharedPreferences is null-checked here and before the write-back below.
        if (preferences != null) {
            navigation = preferences.getString(getString(R.string.pref_main_key_navigation), navigation);
        }
        if (navigation.equals(getString(R.string.google_nav)) && isNavigationAppInstalled(getString(R.string.google_nav))) {
            return new GoogleNavigator();
        }
        if (navigation.equals(getString(R.string.waze_nav)) && isNavigationAppInstalled(getString(R.string.waze_nav))) {
            return new WazeNavigator();
        }
        if (navigation.equals(getString(R.string.sygic_nav)) && isNavigationAppInstalled(getString(R.string.sygic_nav))) {
            return new SygicNavigator();
        }
        if (navigation.equals(getString(R.string.os_default_nav))) {
            return new OsDefaultNavigator();
        }
        // Selected app is unavailable: fall back to the system default and remember it
        if (preferences != null) {
            // Saving the fallback keeps the settings screen in step with the navigator that is
            // actually used.
            preferences.edit().putString(getString(R.string.pref_main_key_navigation), getString(R.string.os_default_nav)).apply();
        }
        return new OsDefaultNavigator();
    }

    public NetworkManager getNetworkManager() {
        return this.networkManager;
    }

    public ZoneButtonManager getZoneButtonManager() {
        return zoneButtonManager;
    }

    public PermitUploader getPermitUploader() {
        return permitUploader;
    }

    public PendingRatingManager getPendingRatingManager() {
        return pendingRatingManager;
    }

    public LocationReporter getLocationReporter() {
        return locationReporter;
    }

    public SmsAlertManager getSmsAlertManager() {
        return smsAlertManager;
    }

    @Override
    public void onJobTabSelected(JobViewTabActivity.JobTab tab) {
        for (JobViewTabActivity tabs : jobViewTabs) {
            tabs.onJobTabSelected(tab);
        }
    }

    public ServerSettings getServerSettings() {
        return serverSettings;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    void setKilledFlag(boolean killed) {
        // apply() writes asynchronously, so a process death right after the call can lose the
        // write.
        getSharedPreferences("TCLocationTracker", Context.MODE_PRIVATE).edit().putBoolean("KILLED", killed).apply();
    }

    public SessionServiceController getSessionServiceController() {
        return sessionServiceController;
    }

    boolean wasKilled() {
        // Returns false when the flag has never been written, for example on first install.
        return getSharedPreferences("TCLocationTracker", Context.MODE_PRIVATE).getBoolean("KILLED", false);
    }

    public ShiftTraceManager getShiftTraceManager() {
        return shiftTraceManager;
    }

    public DispatchController getDispatchController() {
        return dispatchController;
    }

    public SipPhoneService getSipBackend() {
        return sipBackend;
    }

    public CheckoutClient getCheckoutClient() {
        return checkoutClient;
    }

    /**
     * Uses the current server time for the choice, and returns an empty SoldeNor when the
     * configuration has no tariffs at all.
     */
    TariffSelector.SoldeNor buildTariffResult(long jobId) {
        Job job = getDispatchManager().getJobById(jobId);
        QuanetroConfiguration configuration = getDriverManager().getQuanetroConfig();
        if (TariffUtils.hasQuanetroConfigurationAnyTariffs(configuration)) {
            return TariffSelector.selectTariff(job, configuration.tariff_options, SessionManager.currentServerTime());
        }
        return new TariffSelector.SoldeNor(null, null);
    }

    public JobSource getJobSource() {
        return jobSource;
    }

    public void addJobViewTab(JobViewTabActivity activity) {
        if (!jobViewTabs.contains(activity)) {
            jobViewTabs.add(activity);
        }
    }

    public ZoneCheckInManager getZoneCheckInManager() {
        return zoneCheckInManager;
    }

    public RouteTracker getRouteTracker() {
        return routeTracker;
    }

    /**
     * First offers the call to a registered event executor. If none handles it and a session is
     * active, it calls over SIP; otherwise it opens the phone dialer. The name is used only on the
     * SIP path.
     */
    public void callClient(Context context, String phoneNumber, String name, long jobId) {
        if (!triggerCallClientEvent(jobId)) {
            if (getSessionManager().isActive()) {
                // Without SIP support the driver gets a toast and no call is attempted, not even
                // through the dialer.
                if (!sipBackend.isAvailable()) {
                    Toast.makeText(context, R.string._sip_phone_not_available_on_device, Toast.LENGTH_LONG).show();
                    return;
                }
                SipCallStarter callStarter = new SipCallStarter(context, getSessionManager(), sipBackend);
                // When permission is needed it is requested and no call is started in this
                // invocation.
                if (callStarter.isPermissionRequired()) {
                    callStarter.requestPermission();
                } else {
                    sipBackend.initiateCall(phoneNumber, name, (call, started) -> startSipCall(context, call, started));
                }
            } else {
                // The dial intent only prefills the number; the user still has to place the call.
                Intent intent = new Intent("android.intent.action.DIAL");
                intent.setData(Uri.parse("tel:" + phoneNumber));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string._tablets_cannot_make_phone_calls, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public JobAlertManager getJobAlertManager() {
        return jobAlertManager;
    }

    public void refreshMaps() {
        mapsManager.refresh();
    }

    public ShiftLimitNotifier getShiftLimitNotifier() {
        return shiftLimitNotifier;
    }

    public void clearKilledByOs() {
        // The stored KILLED flag was already cleared in onCreate; this resets only the in-memory
        // copy.
        killedByOs = false;
    }

    public AuthState2 getTorlatroState() {
        return torlatroState;
    }

    public UserInfoCache getUserInfoCache() {
        return userInfoCache;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate() {
        // The settings are read before super.onCreate() but applied only at applyServerSettings
        // below, once authManager exists.
        serverSettings = ServerSettingsStore.getSettings(this);
        if (getResources().getBoolean(R.bool.gmaps)) {
            classMappings.put(GoogleMap.class, GoogleMap.class);
        }
        super.onCreate();
        // The receipt printer mode comes from the preference, defaulting to "ESC" when unset.
        app.receipt.ReceiptSettings.setMode(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_main_printer_type", "ESC"));
        activityTracker = new ActivityTrackerImpl();
        // The no-argument Handler binds to the looper of the calling thread; onCreate runs on the
        // main thread, so posted work runs there.
        handler = new Handler();
        SumUpState.init(this);
        checkoutClient = CheckoutClientFactory.create(this, "YOUR_ANALYTICS_APP_KEY");
        ApiCommand.register();
        UserRequests.register();
        TimeFormatter.setStringResolver(new JobStateResources(getResources()));
        DurationUnitFormatter.init();
        // An empty branded string marks an unbranded build.
        branded = getString(R.string.branded).length() > 0;
        NetworkConfig.init();
        networkManager = new NetworkManager(this, new NetworkManager.ErrorMessageProvider() {
            @Override
            public String getMessage(NetworkManager.ErrorMessageProvider.ErrorType errorType) {
                // Only the three listed error types have messages; any other type yields an empty
                // string.
                switch (errorType) {
                    case nologin:
                        return DriverApp.this.getResources().getString(R.string._net_error_nologin);
                    case nopermission:
                        return DriverApp.this.getResources().getString(R.string._net_error_nopermission);
                    case networkerror:
                        return DriverApp.this.getResources().getString(R.string._net_error_networkerror);
                    default:
                        return "";
                }
            }
        });
        gpsManager = new GpsManager(this);
        dispatchStore = new DispatchStore(this);
        locationService = new GpsSourceImpl(this, null);
        mapsManager = new MapsManager(this);
        LocationLossReceiver.register(this);
        DongleExecutor.register(this);
        (locationTracker = new LocationWatchdog(this, locationService, 60000L)).setTimeoutAction(new Runnable() {
            @Override
            public void run() {
                Logger.getLogger("[TCLocationTracker]").info("Location tracking timed out");
                DriverApp.this.reportWarning(MainMenuFragment.WarningReason.WARNING_LOST_GPS);
            }
        });
        // Built before the session manager because the session manager takes it as a constructor
        // argument.
        shiftLimitNotifier = new ShiftLimitNotifier(this);
        sessionManager = new SessionManager(this, dispatchStore, shiftLimitNotifier, new UidTrafficSource());
        // The dispatch controller listens to the session.
        dispatchController = new DispatchController(this);
        userInfoCache = new UserInfoCache(networkManager, sessionManager);
        quanetroEngine = new QuanetroEngine(locationFixProvider, mapsManager.getRouteProvider(), userInfoCache);
        authManager = new AuthManager(sessionManager, dispatchStore);
        // Placed after the AuthManager is constructed, since applyServerSettings configures it.
        applyServerSettings(serverSettings);
        geoManager = new JobOfferManager(this);
        mapsManager.start();
        dispatchManager = new JobManager(this, dispatchStore);
        sessionServiceController = new SessionServiceController(this);
        pendingRatingManager = new PendingRatingManager(this, sessionManager, networkManager);
        // The job controller reads the zone check-in state while it is built.
        zoneCheckInManager = new ZoneCheckInManager(networkManager, dispatchStore, locationService);
        (driverManager = new JobController(this, sessionManager, dispatchManager, dispatchStore, pendingRatingManager)).addListener(shiftLimitNotifier);
        // Both are added as session listeners only after the job controller and its dependencies
        // exist.
        sessionManager.addListener(dispatchController);
        sessionManager.addListener(shiftLimitNotifier);
        statusManager = new CountdownController(this, sessionManager, driverManager, dispatchManager, locationService);
        documentManager = new DocumentManager(this);
        (zoneButtonManager = new ZoneButtonManager(this)).addFeature(new ZoneButtonManager.Feature(R.string.Zone_button, R.drawable.feature_zones, R.string.android_news_21));
        busManager = new BusManager(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        notificationManager = (NotificationManager) getSystemService("notification");
        chatManager = new ChatManager(this);
        alarmController = new AlarmController(this, sessionManager, driverManager, networkManager, locationService);
        // The ChatNotifier is stored in its field and registered as a chat listener in one step.
        chatManager.addListener(chatNotifier = new ChatNotifier(this, sessionManager));
        jobSource = new JobSource();
        tariffSelector = new FareController(this, jobSource, driverManager, dispatchManager, tariffDialogListener);
        cardPayController = new CardPayController(networkManager);
        cashierPaymentManager = new CashierPaymentManager(this, networkManager);
        cardPaymentManager = new CardPaymentManager();
        shiftTraceManager = new ShiftTraceManager(this);
        smsAlertManager = new SmsAlertManager(sessionManager, dispatchManager, driverManager, this, this);
        sipBackend = new SipPhoneController(this, sessionManager);
        ServerRegistry.init();
        DeviceIdRegistry.init(this);
        (paymentTerminalManager = new PaymentTerminalManager()).init(this);
        permitUploader = new PermitUploader(this);
        bankAccountManager = new BankAccountManager(this);
        // From here on getInstance() returns this application; components created above must not
        // rely on it while being constructed.
        instance = this;
        // Needs the location watchdog, which was created earlier in this method.
        JobSourceRegistry.register(getLocationTracker());
        FirebaseAnalytics.getInstance(this).setUserProperty("git_hash", "4220117a");
        TextMessageManager.init(this);
        receiptSender = new ReceiptSender(this, sessionManager, driverManager);
        receiptHistory = new ReceiptHistory(sessionManager, driverManager, this);
        routeTracker = new RouteTracker(sessionManager, locationService, dispatchManager, driverManager, jobSource);
        sipCallManager = new SipCallManager(driverManager, this);
        jobAlertManager = new JobAlertManager(sessionManager, driverManager, this);
        locationReporter = new LocationReporter(locationFixProvider, new UdpPacketUploader(), zoneCheckInManager);
        // Reads the flag left by the previous process before resetting it, so killedByOs reflects
        // the last run, not this one.
        killedByOs = wasKilled();
        setKilledFlag(false);
        // The observer is added after the reset, so the first ON_START or ON_STOP writes a fresh
        // value.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
        initTorlatroSdk();
        // The ping listener is added after all managers exist; warningNotifier follows on the next
        // line.
        sessionManager.addListener(dispatchListener);
        warningNotifier = new WarningNotifier(this);
    }

    /** WorkManager starts on first use with this configuration (the card-reader feature schedules its work). */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        // Returns the default configuration with no custom worker factory or executor.
        return new androidx.work.Configuration.Builder().build();
    }

    public AlarmController getAlarmController() {
        return alarmController;
    }

    public AuthManager getAuthManager() {
        return authManager;
    }

    public boolean isBranded() {
        return branded;
    }

    public BusManager getBusManager() {
        return busManager;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public CardPaymentManager getCardPaymentManager() {
        return cardPaymentManager;
    }

    public boolean isNavigationAppInstalled(String scheme) {
        // Builds a VIEW intent such as "google.navigation:q=" and asks whether any activity
        // handles it; 65536 is PackageManager.MATCH_DEFAULT_ONLY, which counts only activities
        // that accept default intents.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(scheme + ":q="));
        return getPackageManager().queryIntentActivities(intent, 65536).size() > 0;
    }

    public CardPayController getCardPayController() {
        return cardPayController;
    }

    public boolean isTorlatroLoggedIn() {
        // False while torlatroState is still null or in any state other than LoggedIn.
        return torlatroState instanceof AuthState2.LoggedIn;
    }

    public CashierPaymentManager getCashierPaymentManager() {
        return cashierPaymentManager;
    }

    public ChatNotifier getChatNotifier() {
        return chatNotifier;
    }

    /**
     * Reads stored warnings sorted by timestamp, removing entries that cannot be parsed.
     */
    public List<MainMenuFragment.WarningEvent> loadWarnings() {
        // The keys are sorted as strings, which matches numeric order for timestamps with equal
        // digit counts, such as 13-digit millisecond values.
        SharedPreferences preferences = getSharedPreferences("TCLocationTracker", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Map<String, ?> all = preferences.getAll();
        ArrayList<String> keys = new ArrayList<>(all.keySet());
        Collections.sort(keys);
        ArrayList<MainMenuFragment.WarningEvent> warnings = new ArrayList<>(keys.size());
        for (String key : keys) {
            long timestamp;
            // A key that is not a number cannot be a warning timestamp, so it is queued for
            // removal.
            try {
                timestamp = Long.parseLong(key);
            } catch (NumberFormatException e) {
                editor.remove(key);
                continue;
            }
            Object value = all.get(key);
            // An entry is kept only when its value is an Integer and fromCode recognizes it; the
            // active flag is decoded from the same code by hasFlag.
            if (value instanceof Integer) {
                Integer code = (Integer) value;
                MainMenuFragment.WarningReason reason = MainMenuFragment.WarningReason.fromCode(code);
                if (reason != null) {
                    warnings.add(new MainMenuFragment.WarningEvent(timestamp, reason, MainMenuFragment.WarningReason.hasFlag(code.intValue())));
                    continue;
                }
            }
            // Reached for non-Integer values and unknown codes; these are removed as well.
            editor.remove(key);
        }
        // All removals are committed in a single asynchronous apply after the scan.
        editor.apply();
        return warnings;
    }

    public void saveWarning(MainMenuFragment.WarningEvent warningEvent) {
        // The timestamp is the key, so two warnings saved in the same millisecond overwrite each
        // other.
        getSharedPreferences("TCLocationTracker", Context.MODE_PRIVATE).edit()
                .putInt(Long.toString(warningEvent.getTimestamp()), warningEvent.getReason().toCode(warningEvent.isActive()))
                .apply();
        // The broadcast carries the same timestamp and code, and setPackage keeps it inside this
        // app.
        sendBroadcast(new Intent("com.cyridor.driver.WARNING")
                .putExtra("timestamp", warningEvent.getTimestamp())
                .putExtra("reason", warningEvent.getReason().toCode(warningEvent.isActive()))
                .setPackage(getPackageName()));
    }

    public String getCurrentJobTabId() {
        // Returns the tag of the first registered tab, or null when no tab is open.
        for (JobViewTabActivity tabs : jobViewTabs) {
            return tabs.getCurrentTag();
        }
        return null;
    }

    public void reportWarning(MainMenuFragment.WarningReason reason) {
        // Records the warning with its flag set to false.
        this.reportWarningFlagged(reason, false);
    }

    public QuanetroEngine getQuanetroEngine() {
        return quanetroEngine;
    }

    public void reportWarningFlagged(MainMenuFragment.WarningReason reason, boolean presetFlag) {
        // Timestamps come from the device clock, not from server time.
        MainMenuFragment.WarningEvent warningEvent =
                new MainMenuFragment.WarningEvent(System.currentTimeMillis(), reason, presetFlag);

        this.saveWarning(warningEvent);
    }

    public DispatchStore getDispatchStore() {
        return dispatchStore;
    }

    public void startSessionService() {
        // Starts the Android service before the controller, the reverse of stopSessionService.
        startService(new Intent(this, SessionService.class));
        sessionServiceController.start();
    }
}
