/*
 * Manages the driver's login session with the dispatch server and the per-session settings that
 * the rest of the app reads. A login request goes out through UserApi with the shared
 * SessionCallback, and a device-login reply that arrives while a login is pending feeds
 * startSession. startSession resets the per-session state, applies company info, cached company
 * extras and SIP settings, and schedules a five-minute ping. Vehicle lists and company extras come
 * back through VehicleCallback, and registered StateListeners get an integer mask after most
 * changes. A static offset holds a server-clock estimate taken from login round trips, and JWTs
 * are cached per endpoint until a minute before they expire.
 */
package app.jobs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.api.v2.ZoneApiTypes;
import com.cyridor.common.data.cobanking.DispatchAccountStatus;
import com.cyridor.common.data.config.DriverAppConfig;
import com.cyridor.common.data.config.tags.CustomTagsDisplayInfo;
import com.cyridor.common.data.obnedex.ObneDexConfig;
import com.cyridor.common.data.user.ShiftBlock;
import com.cyridor.common.data.user.connection.PingResponse;
import com.cyridor.common.data.workshift.inspection.InspectionResult;
import com.cyridor.common.driver.JobAutoStates;
import com.cyridor.dispatch.activity.BasicMessagePopupActivity;
import com.cyridor.dispatch.activity.GenericPopupActivity;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.data.inspection.Inspections;
import com.cyridor.driver.data.permit.PermitsResponse;
import com.cyridor.driver.shift.data.ShiftRules;
import com.cyridor.driver.sip.SipAccountSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pub.devrel.easypermissions.EasyPermissions;

import actions.ActionFactory;
import api.LocationApi;
import app.obnedex.EventDispatcher;
import server.api.ServerRegistry;
import server.api.UserApi;
import chat.ChatMessage;
import app.util2.TimeFormatter;
import geo.DistanceFormat;
import gps.GpsSource;
import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;
import keymap.KeyAction;
import keymap.KeyMap;
import keymap.KeyMapHolder;
import app.maps2.MapsServiceFactory;
import model.User;
import model.ChatSettings;
import model.JobOfferOptions;
import model.JobQueue;
import model.OfferDisplayFlags;
import com.cyridor.dispatch.activity.PresencePopupActivity;
import model.ShiftDetails;
import model.Vehicle;
import net.NetworkStatusChecker;
import net.ResponseCallback;
import permission.PermissionChecker;
import prefs.PreferenceKeys;
import commands.ApiCommand;
import commands.UserRequests;
import dispatch.storage.DispatchStore;
import app.tags.TagDisplayStyles;
import network.TrafficSnapshot;
import network.TrafficSource;
import units.UnitSystem;
import update.ApkUpdater;
import util.ErrorLog;
import util.JsonMapper;

/**
 * Listens for network status and GPS events. A network status with bit 2 set while logged in
 * forces a logout, and disabled GPS triggers a location permission check.
 */
public class SessionManager implements NetworkStatusChecker.StatusListener, GpsSource.GpsListener {
    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

    /**
     * Receives the changed mask plus an optional extra. For example, a failed device login passes
     * the server status code as an Integer extra.
     */
    public interface StateListener {
        public void onStateChanged(int changedMask, Object extra);
    };

    /**
     * Holds the company settings parsed by applyCompanyInfo. startSession swaps in a new instance
     * on every login and logout, so every field goes back to the defaults below until new company
     * info arrives.
     */
    public class SessionState {
    public long                 serverTs = 0;                           // last known server time
    public int                  jobSmsFlags = 0;
    public int                  flags = 0;                              // session flags
    public boolean              addJobEnabled = false;                  // driver may create new jobs
    public boolean              editJobEnabled = true;                  // driver may edit existing jobs
    public boolean              legacyMeter;
    public boolean              newMeterUi;
    public boolean              disableTips;
    public boolean              addStops;
    public boolean              emailReports;
    public long                 minWaitMs = 0;
    public boolean              anonVehicles = false;
    public boolean              zoneCheckin = false;
    public boolean              showDriverDashboard = false;
    public int                  extFlags = 0;
    public String               companyName = "";
    public String               dateFormat = "";
    public String               timeFormat = "";
    public String               dispatchNumber = "";
    public boolean              reserved = false;
    public int                  clrDist = 300;
    public int                  jobAnnounceSeconds = 15 * 60;
    public int                  zoneWaitMinutes = 0;
    public boolean              checkLocation = false;
    public String               chatServer = "";
    public String               apiServer = "";
    public boolean              clPhone = false;
    public boolean              priceInputZeroes = false;
    public ShiftDetails         shiftDetails = new ShiftDetails();
    public JobOfferOptions      jobOfferOptions = new JobOfferOptions();
    public long                 timeoutSec = 900;
    public boolean              allowStreetPickClientInfo = false;
    public UnitSystem           units;
    public JobAutoStates        jobAutoStates;
    public String               driverWebOrigin;
    public ZoneApiTypes.ZoneHistoryInfo zoneHistory = new ZoneApiTypes.ZoneHistoryInfo();
    public float                zoneStickiness = 0;
    public int                  zoneDropLockState = -1;
    public boolean              zoneFutures = true;
    public boolean              zoneCountdown = true;
    public int                  cardPayEntityId;
    public int                  cardPayProcessor;
    public String               cardPayCurrency;
    public boolean              manualPaymentBlocked;
    public String               voice = "";
    public boolean              highlight;
    public boolean              showTotals;
    public boolean              hasLookahead;
    public int                  lookaheadSeconds;
    public int                  status = 1;
    public String               signatureSubtitle = "";
    public boolean              showBusNumbers;
    public OfferDisplayFlags    displayFlags;
    /**
     * Set from the company info "inspections" object and read through getInspections. It stays
     * null when that object is absent.
     */
    Inspections                  inspections = null;

        /**
         * 16392 has two bits set (16384 and 8), and hasFlag requires both of them, so a value of 8
         * alone gives false.
         */
        public boolean isRestricted() {
        return hasFlag(16392);
    }

        public boolean hasFlag(int flag)
        {
            // Every bit of flag must be set in extFlags. For example, extFlags 8 with flag 16392
            // gives 8 & 16392 = 8, which is not 16392, so the result is false. A flag of 0 is
            // always true.
            return ((extFlags & flag) == flag);
        }

        /**
         * Parses into a new ShiftDetails first and swaps it in only on success, so a parse failure
         * keeps the previous details instead of a half-filled object. A null config resets them to
         * defaults.
         */
        protected void applyMeterConfig(JsonObject2 c_)
        {
            if (c_ != null)
            {
                ShiftDetails d = new ShiftDetails();
                try {
                    d.parse(c_);
                    shiftDetails = d;
                } catch (JsonException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                shiftDetails = new ShiftDetails();
            }
        }
    };

    DriverApp driverApp;                                                // basic application context
    public SipAccountSettings sipAccount;                               // SIP account settings
    ChatSettings session = null;              // non-null while logged in
    TagDisplayStyles tagsManager = new TagDisplayStyles();
    int 		counter = 0;
    int			pendingState = 2;       // 1: logged in, 2: logged out, 3: login pending
    JobQueue	jobQueue = null;
    /**
     * getShiftBlock reads this. It is set by updateShiftBlock and cleared by clearShiftBlock.
     */
    private ShiftBlockHolder shiftBlockHolder = new ShiftBlockHolder();
    /**
     * Cleared and refilled by each available-vehicles reply. getAvailableVehicles returns this
     * same list, not a copy.
     */
    ArrayList<Vehicle>	availableVehicles = new ArrayList<Vehicle>();
    /**
     * Rebuilt from the "vinfos" array each time company extras are applied, and looked up by
     * getVehicleInfo.
     */
    HashMap<Integer, Vehicle>vehicleInfoById = new HashMap<Integer, Vehicle>();
    /**
     * notifyStateListeners iterates this list directly, so listeners must not add or remove
     * listeners from inside onStateChanged, or the ArrayList iterator throws
     * ConcurrentModificationException.
     */
    ArrayList<StateListener> stateListeners = new ArrayList<StateListener>();
    ShiftLimitNotifier shiftLimit;
    DispatchStore storage;

    User driverInfo = null;
    DriverOps driverOps;
    DriverAppConfig driverAppConfig = new DriverAppConfig();
    private boolean active = false;

    private SessionCallback sessionCallback = new SessionCallback();
    private VehicleCallback vehicleCallback = new VehicleCallback();

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object. Both
     * the refresh cycle and the GPS callback run there.
     */
    Handler handler = new Handler();
    /**
     * Pings the server with sessionCallback, then reposts itself every 300,000 ms. It keeps
     * running until startSession removes it.
     */
    Runnable refreshRunnable = new Runnable() {
      @Override
      public void run() {
        apiClient.ping(sessionCallback, null);
        // The repost comes before refreshMaps, so an exception thrown from refreshMaps does not
        // stop the cycle.
        handler.postDelayed(refreshRunnable, 5 * 60 * 1000);

        driverApp.refreshMaps();
      }
    };

    private SessionState sessionState = new SessionState();
    /**
     * Created at session start and consumed by reportSessionUsage when the session ends.
     */
    TrafficSnapshot trafficSnapshot = null;
    /**
     * Holds the latest parsed ping reply. startSession resets it to null when a session starts.
     */
    PingResponse pingResponse = null;
    final TrafficSource trafficSource;
    private String deviceId = null;
    int vehicleState = 0;                   // 0: idle, 1: loading vehicle list
    private KeyMap keyMap = new KeyMap();
    /**
     * Keyed by endpoint string and cleared on every session change, so no token survives a logout.
     */
    private HashMap<String, JwtToken> jwtCache = new HashMap<>();

    InspectionResult currentInspection;
    /**
     * getInspection and getPendingInspection both return this field.
     */
    InspectionResult pendingInspection;

    LocationApi	locationClient;
    UserApi	apiClient;
    /**
     * Static, so message ids keep decreasing across sessions for the life of the process.
     */
    private static int messageCounter = 0;
    final FirebaseAnalytics analytics;

    /**
     * Registers itself as a network status listener and generates the device id right away.
     * Without the READ_PHONE_STATE permission that id is "-", and getDeviceId regenerates it
     * later.
     */
    public SessionManager(DriverApp context, DispatchStore storage, ShiftLimitNotifier shiftLimit, TrafficSource trafficSource)
    {
        this.driverApp = context;
        this.storage = storage;
        this.shiftLimit = shiftLimit;
        locationClient = new LocationApi(driverApp.getNetworkManager());
        apiClient = new UserApi(driverApp.getNetworkManager());
        driverApp.getNetworkManager().addStatusListener(this);
        deviceId = generateDeviceId();
        this.trafficSource = trafficSource;
        this.analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Logs one analytics event per ended session. For example, 5,400,000 ms gives 1.5 h, and 30
     * MiB sent plus 15 MiB received gives MbPerHour = 45 / 1.5 = 30. The snapshot is cleared even
     * when it is null, so the next session starts fresh.
     */
    private void reportSessionUsage()
    {
        if (trafficSnapshot != null)
        {
            // The 3600000.0 literal forces floating-point division. Integer division would drop
            // partial hours.
            double h = trafficSnapshot.getElapsedMillis() / 3600000.0;
            // The cast comes before the divisions, so fractional megabytes survive. Dividing by
            // 1024 twice gives MiB.
            double tx = (double) trafficSnapshot.getTxBytes() / 1024 / 1024;
            double rx = (double)trafficSnapshot.getRxBytes() / 1024 / 1024;
            Bundle b = new Bundle();

            b.putDouble("TxMb", tx);
            b.putDouble("RxMb", rx);
            b.putDouble("Duration", h);

            // only report the rate for sessions longer than half an hour
            if (h > 0.5)
            {
                b.putDouble("MbPerHour", (tx + rx) / h);
            }

            analytics.logEvent("SessionUsage", b);
        }

        trafficSnapshot = null;
    }
    /**
     * Overlays each key of the server reply onto the stored extras for the company, and merges
     * "vinfos" by vehicle id instead of replacing it. The result is saved with the reply's "ts",
     * so the next request can send that timestamp. It returns null when there is no session or on
     * a JSON error, for example a missing "ts", and in that case nothing is saved.
     */
    private JsonObject2 mergeExtras(JsonObject2 c_)
    {
        try
        {
            if (session != null)
            {
                AtomicLong ts = new AtomicLong(0);
                // The stored timestamp is written into ts here but not used. Only the loaded JSON
                // matters.
                JsonObject2 merged_extra = storage.loadUserJson(session.companyId, 0, "extras", ts);
                if (merged_extra == null)
                {
                    merged_extra = new JsonObject2();
                }
                Iterator<String> keys = c_.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals("vinfos"))
                    {
                        merged_extra.putArray("vinfos", mergeVehicleInfos(merged_extra.optJSONArray("vinfos"), c_.optJSONArray(key)));
                    }
                    else
                    {
                        merged_extra.put(key, c_.opt(key));
                    }
                }
                storage.saveUserJson(session.companyId, 0, "extras", merged_extra, c_.getLong("ts"));
                return merged_extra;
            }
        }
        catch (JsonException e)
        {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Merges two vehicle arrays by id, with new entries replacing old ones. For example, old ids
     * {1,2} and new ids {2,3} give 1, the new 2, and 3. Output order follows HashMap iteration,
     * not input order, and entries that fail to parse are dropped. A null or empty new array
     * returns the old array unchanged, which may be null.
     */
    private JsonArray2 mergeVehicleInfos(JsonArray2 oldResults, JsonArray2 newResults)
    {
        if (newResults != null && newResults.length() != 0) {
            JsonArray2 mergedResults = new JsonArray2();

            HashMap<Integer, Vehicle> temp = new HashMap<Integer, Vehicle>();

            // The null check inside the loop condition lets a missing stored array contribute
            // nothing.
            for (int i = 0; oldResults != null && i < oldResults.length(); i++) {
                try {
                    Vehicle v = new Vehicle(oldResults.getJSONObject(i));
                    temp.put(v.id, v);
                } catch (JsonException e) {
                    e.printStackTrace();
                }
            }

            for (int i = 0; i < newResults.length(); i++) {
                try {
                    Vehicle v = new Vehicle(newResults.getJSONObject(i));
                    temp.put(v.id, v);
                } catch (JsonException e) {
                    e.printStackTrace();
                }
            }

            for (Vehicle v:temp.values()) {
                try {
                    mergedResults.put(v.toJson());
                } catch (JsonException e) {
                    e.printStackTrace();
                }
            }

            return mergedResults;
        }
        else
        {
            return oldResults;
        }
    }

    public void setCurrentInspection(InspectionResult result)
    {
        this.currentInspection = result;
    }

    public InspectionResult getCurrentInspection()
    {
        return currentInspection;
    }

    private void notifyStateListeners(int changedMask, Object extra)
    {
        for (StateListener l : stateListeners) {
            l.onStateChanged(changedMask, extra);
        }
    }

    /**
     * Returns the static offset, which all instances share.
     */
    public long getServerTimeOffset()
    {
        return syncOffsetMs;
    }

    /**
     * Estimated server time minus local time, in milliseconds. currentServerTime adds it to the
     * local clock.
     */
    static long syncOffsetMs = 0;
    /**
     * The shortest round trip accepted so far. Each login resets it to 5000, so the first sample
     * under 5 s wins.
     */
    static long minSyncIntervalMs = 5000;

    public static long currentServerTime()
    {
        return System.currentTimeMillis() + syncOffsetMs;
    }

    /**
     * Computes a candidate offset as ts minus half the round trip minus local now. For example, ts
     * 1,000,000, interval 400 and local now 999,500 give 1,000,000 - 200 - 999,500 = 300. The
     * candidate is adopted only when its round trip beats the best so far. Otherwise a difference
     * of more than 60 s is only logged, and a ts of 0 is ignored.
     */
    public static void updateSyncOffset(long ts_ms, long interval_ms)
    {
        if (ts_ms != 0)
        {
            long new_syncoffs = ts_ms - interval_ms/2 - System.currentTimeMillis();
            if (interval_ms < minSyncIntervalMs)
            {
                syncOffsetMs = new_syncoffs;
                minSyncIntervalMs = interval_ms;
                log.info("new sync offset: {} ms", new_syncoffs);
            }
            else if (Math.abs(syncOffsetMs - new_syncoffs) > 60000)
            {
                log.info("large sync offset: {} ms", new_syncoffs);
            }
        }
    }

    /**
     * Maps the config through a JSON string round trip with the shared Jackson mapper. On an
     * IOException the previous config stays, and startSession does not reset this field. A null
     * config resets it to defaults.
     */
    private void parseAppConfig(JsonObject2 c_)
    {
        if(c_ != null)
        {
            try
            {
                driverAppConfig = CommonJSONMapper.get().readValue(c_.toString(), DriverAppConfig.class);
            }
            catch(IOException io)
            {
                log.info("Failed to parse driver app config", io);
            }
        }
        else
        {
            this.driverAppConfig = new DriverAppConfig();
        }
    }

    /**
     * Uses "key_map" from the driver data. When it is absent, it builds each KeyAction's default
     * keys, skipping any action whose put fails. If mapping yields null, the KeyMap that
     * startSession just reset stays in place.
     */
    private void parseKeyMap(JsonObject2 c_)
    {
        JsonObject2 keyMapObj = null;
        if (c_ != null)
        {
            keyMapObj = c_.optJSONObject("key_map");
        }
        if(keyMapObj == null)
        {
            keyMapObj = new JsonObject2();
            for (KeyAction a : KeyAction.values())
            {
                try
                {
                    keyMapObj.put(a.name(), new JsonArray2(a.getDefaultKeys()));
                }
                catch (JsonException ignored)
                {
                }
            }
        }

        // The holder wraps the parsed KeyMap, so only its inner map is kept.
        KeyMapHolder h = JsonMapper.fromJson(keyMapObj, KeyMapHolder.class);
        if (h != null)
        {
            keyMap = h.getKeyMap();
        }
    }

    public KeyMap getKeyMap()
    {
        return keyMap;
    }

    public DriverAppConfig getDriverAppConfig()
    {
        return driverAppConfig;
    }

    public PingResponse getPingResponse()
    {
        return pingResponse;
    }

    /**
     * Applies cached or merged company extras. The navigation provider, shift rules and chat
     * templates are cleared before loading, so a missing or failing section leaves them empty.
     * Zones are updated only when present. The vehicle info map is always rebuilt, and tag styles
     * fall back to defaults. A null input changes nothing.
     */
    private void applyCompanyExtras(JsonObject2 c_)
    {
        if (c_ != null) {
            JsonObject2 ev_act = c_.optJSONObject("obnedex");

            driverApp.setNavigationProvider(null);
            if (ev_act != null) {
                try
                {
                    ObneDexConfig dc = CommonJSONMapper.get().readValue(ev_act.toString(), ObneDexConfig.class);
						driverApp.setNavigationProvider(new EventDispatcher("android-driver", new ActionFactory(driverApp), dc));
                }
                catch (Exception e) {
					ErrorLog.log("Unable to create ActionManager from ObneDexConfig.", e);
					e.printStackTrace();
                }
            }

            // ShiftRules is set only when it parses and its active flag is true. Otherwise the
            // notifier keeps the null set just below.
            JsonObject2 shiftRules = c_.optJSONObject("shift_rules");

            shiftLimit.setRules(null);
            if (shiftRules != null) {
                try
                {
                    final ShiftRules sr = CommonJSONMapper.get().readValue(shiftRules.toString(), ShiftRules.class);
                    if (sr.active)
                    {
                        shiftLimit.setRules(sr);
                    }
                }
                catch (Exception e) {
                    ErrorLog.log("Unable to create ActionManager from ObneDexConfig.", e);
                    e.printStackTrace();
                }
            }

            JsonArray2 zones = c_.optJSONArray("zones");
            if (zones != null)
            {
                driverApp.getZoneCheckInManager().onLoaded(zones);
            }

            driverApp.getChatManager().clearTemplates();
            JsonObject2 im_tmpl = c_.optJSONObject("im_tmpl");
            if (im_tmpl != null)
            {
                driverApp.getChatManager().loadTemplates(im_tmpl);
                driverApp.getChatManager().loadPermissions(im_tmpl);
            }

            // set vehicle information
            {
                vehicleInfoById.clear();
                JsonArray2 vinfos = c_.optJSONArray("vinfos");
                if (vinfos != null) {
                    for (int i = 0; i < vinfos.length(); i++) {
                        try {
                            Vehicle v = new Vehicle(vinfos.getJSONObject(i));
                            vehicleInfoById.put(v.id, v);
                        } catch (JsonException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Color tag setup
            {
                // When the object is absent or mapping throws, ctd keeps the default instance
                // created here.
                JsonObject2 tagsInfoJson = c_.optJSONObject("tags_info");
                CustomTagsDisplayInfo ctd = new CustomTagsDisplayInfo();
                if (tagsInfoJson != null)
                  try {
                      ctd = JsonMapper.fromJson(tagsInfoJson, CustomTagsDisplayInfo.class);
                  } catch (Exception e) {
                      log.warn("Failed to set tag display infos", e);
                  }
                tagsManager.load(ctd);
            }
        }
    }


    /**
     * Copies company settings into the current SessionState. It also updates the global
     * DistanceFormat and TimeFormatter and rebuilds the meter, job-offer, auto-state and
     * inspection settings, then notifies mask 14. A null input returns before anything is changed
     * or notified.
     */
    private void applyCompanyInfo(JsonObject2 c_)
    {
        if (sessionState == null || c_ == null)
        {
            return;
        }
        sessionState.chatServer = c_.optString("chat_server");
        if (sessionState.chatServer == null)
        {
            throw new RuntimeException("chat_server field is empty.");
        }

        sessionState.apiServer     = c_.optString("api_server", "");
        // Rebuilds the shared maps service from "maps_proxy_server" on every company info refresh,
        // not only at login.
        DriverApp.initSharedState(MapsServiceFactory.create(c_.optString("maps_proxy_server")));
        sessionState.driverWebOrigin = c_.optString("driver_web_origin", "");
        // checkSessionTimeout compares against this value and asks for fresh company info once it
        // has passed.
        sessionState.serverTs          = c_.optLong("ts", currentServerTime());
        sessionState.addJobEnabled          = c_.optInt("driveraddjob") != 0;
        sessionState.editJobEnabled          = c_.optInt("drivereditjob", 1) != 0;
        sessionState.anonVehicles          = c_.optInt("anon_vehicles") != 0;
        sessionState.legacyMeter          = c_.optBoolean("legacy_meter", false);
        sessionState.newMeterUi          = c_.optBoolean("new_meter_ui", false);
        sessionState.disableTips          = c_.optBoolean("disable_tips", false);
        sessionState.addStops          = c_.optBoolean("add_stops", false);
        sessionState.emailReports          = c_.optBoolean("email_reports", false);
        sessionState.jobSmsFlags     = c_.optInt("jobsmsflags", 0);
        sessionState.zoneCheckin   = c_.optInt("zone_checkin") != 0;
        sessionState.zoneStickiness    = (float)c_.optDouble("zone_stickyness", 0.0);
        sessionState.showDriverDashboard   = c_.optInt("show_driver_dashboard") != 0;
        sessionState.allowStreetPickClientInfo   = c_.optInt("allow_street_pick_client_info", 0) != 0;
        sessionState.clPhone          = c_.optInt("cl_phone", 1) != 0;
        sessionState.priceInputZeroes   = c_.optInt("price_input_zeroes", 0) != 0;
        sessionState.flags          = c_.optInt("flags", 0);
        sessionState.extFlags     = c_.optInt("extflags", 0);
        // Seconds converted to milliseconds. For example, minwait 30 gives 30000.
        sessionState.minWaitMs      = c_.optInt("minwait", 0)*1000;
        sessionState.companyName   = c_.optString("coname", "");
        sessionState.dateFormat  = c_.optString("dateformat", "");
        sessionState.timeFormat  = c_.optString("timeformat", "");
        sessionState.dispatchNumber  = c_.optString("dispatch_number", "");
        sessionState.zoneDropLockState = c_.optInt("zone_droplockstate", -1);
        sessionState.clrDist = c_.optInt("clr_dist");
        sessionState.manualPaymentBlocked = c_.optInt("manual_payment_blocked", 0) != 0;
        sessionState.voice = c_.optString("voice", "");
        sessionState.status = c_.optInt("status", 1);
        sessionState.highlight = c_.optInt("zone_highlight", 0) != 0;
        sessionState.showTotals = c_.optInt("zone_totals", 0) != 0;
        sessionState.lookaheadSeconds = c_.optInt("zone_lookahead", 0);
        // Derived from the seconds value. For example, zone_lookahead 120 gives true, while 0 or a
        // negative value gives false.
        sessionState.hasLookahead = sessionState.lookaheadSeconds > 0;
        sessionState.signatureSubtitle = c_.optString("signature_subtitle", "");
        sessionState.showBusNumbers = c_.optInt("show_bus_numbers", 0) != 0;
        // displayFlags is replaced only when "offer_display" is present. Otherwise it keeps its
        // current value, which is null in a fresh SessionState.
        JsonObject2 offerDisplay = c_.optJSONObject("offer_display");
        if (offerDisplay != null) {
            OfferDisplayFlags display = new OfferDisplayFlags();
            display.hidePickupAddress = offerDisplay.optBoolean("hide_pickup_address", false);
            display.hidePickupZone = offerDisplay.optBoolean("hide_pickup_zone", false);
            display.hideDropoffAddress = offerDisplay.optBoolean("hide_dropoff_address", false);
            display.hideDropoffZone = offerDisplay.optBoolean("hide_dropoff_zone", false);
            display.hidePassenger = offerDisplay.optBoolean("hide_passenger", false);
            display.hideInfo = offerDisplay.optBoolean("hide_info", false);
            display.hideTags = offerDisplay.optBoolean("hide_tags", false);
            display.showExpiredView = offerDisplay.optBoolean("show_expired", false);
            sessionState.displayFlags = display;
        }
        // The card payment fields are likewise left untouched when "cardpay" is absent.
        final JsonObject2 cardpay = c_.optJSONObject("cardpay");
        if (cardpay != null) {
            sessionState.cardPayCurrency = cardpay.optString("currency", "");
            sessionState.cardPayEntityId = cardpay.optInt("entity_id", 0);
            sessionState.cardPayProcessor = cardpay.optInt("processor", 0);
        }
        // Units default to METRIC. A name that matches no UnitSystem constant makes valueOf throw
        // IllegalArgumentException, which is not caught here.
        UnitSystem units = UnitSystem.METRIC;
        String unitsName = c_.optString("units", units.toString());
        if (unitsName != null)
        {
            // Locale.ROOT keeps the upper-casing independent of the device language. A locale such
            // as Turkish would map "i" differently.
            units = UnitSystem.valueOf(unitsName.toUpperCase(Locale.ROOT));
        }
        sessionState.units = units;
        DistanceFormat.setUnitSystem(units);
        TimeFormatter.applyPatterns(sessionState.dateFormat, sessionState.timeFormat);
        sessionState.applyMeterConfig(c_.optJSONObject("sinfo"));
        // Rebuilt on each call so options from an earlier reply do not carry over.
        sessionState.jobOfferOptions = new JobOfferOptions();
        JsonObject2 jobOfferOpt = c_.optJSONObject("joboffer_opt");
        if(jobOfferOpt!=null)
        {
            try {
                sessionState.jobOfferOptions.parse(jobOfferOpt);
            }
            catch (JsonException e) {
                e.printStackTrace();
            }
        }
        // These top-level fields are applied after parsing, so they override whatever
        // "joboffer_opt" set for them.
        sessionState.jobOfferOptions.hidePickup = c_.optInt("hide_pickup") != 0;
        sessionState.jobOfferOptions.hideDest = c_.optInt("hide_dest") != 0;
        sessionState.zoneFutures = c_.optInt("zone_futures", 1) != 0;
        sessionState.zoneCountdown = c_.optInt("zone_countdown", 1) != 0;
        // Auto states are set only when extFlags has bit 8, falling back to the defaults when
        // "job_auto_state" is absent. With a positive clrDist, a "clearing" state is added or
        // replaced. For example, clr_dist 250 gives tries 1, countdown 15, delay 7 and radius 250.
        if (sessionState.hasFlag(8))
        {
            JsonObject2 ajs = c_.optJSONObject("job_auto_state");
            if (ajs != null)
            {
                sessionState.jobAutoStates = JsonMapper.fromJson(ajs, JobAutoStates.class);
            }
            else
            {
                sessionState.jobAutoStates = JobAutoStates.getDefault();
            }
            if (sessionState.clrDist > 0)
            {
                JobAutoStates.AutoState clearing = new JobAutoStates.AutoState();
                clearing.tries     = 1;
                clearing.countdown = 15;
                clearing.delay     = 7;
                clearing.radius    = sessionState.clrDist;
                sessionState.jobAutoStates.states.put("clearing", clearing);
            }
        }

        // A mapping failure is logged, and the previous inspections value stays.
        try {
            JsonObject2 inspectionsJson = c_.optJSONObject("inspections");
            if(inspectionsJson != null) {
                sessionState.inspections = JsonMapper.fromJson(inspectionsJson, Inspections.class);
            }
        } catch (Exception e) {
            ErrorLog.log("Unable to set inspections from json", e);
        }

        notifyStateListeners(14, null);
    }

    public boolean hasSession()
    {
        return (session != null);
    }

    public ChatSettings getSession()
    {
        return session;
    }

    /**
     * Returns null when the package lookup fails.
     */
    public String getVersionName()
    {
        try {
            PackageInfo pInfo = driverApp.getPackageManager().getPackageInfo(driverApp.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the device description sent with every login request: build id, OS, version name and
     * code, optional numeric app id, device id, model and SDK. The local app_id holds Build.MODEL,
     * or "unknown", and is sent as "mdl". The "app_id" field comes from the resource string and is
     * skipped silently if that string is empty or not a number.
     */
    public JsonObject2 buildClientInfo()
    {
        JsonObject2 o = new JsonObject2();

        try {
            o.put("git_commit", "4220117a");
            o.put("os_type", "android");
            try {
                PackageInfo pInfo = driverApp.getPackageManager().getPackageInfo(driverApp.getPackageName(), 0);
                o.put("version", pInfo.versionName);
                o.put("vc", pInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String app_id = "unknown";
            String model = Build.MODEL;
            if (model != null)
            {
                app_id = model;
            }
            try {
                String configId = driverApp.getResources().getString(R.string.app_id);
                if (configId != null && configId.length() > 0)
                {
                    o.put("app_id", Integer.parseInt(configId));
                }
            }
            catch (Throwable t)
            {
            }
            o.put("device_id", getDeviceId());
            o.put("mdl", app_id);
            o.put("sdk", Build.VERSION.SDK);

        } catch (JsonException e) {
            e.printStackTrace();
        }

        return o;
    }

    /**
     * Regenerates the id while it is null or shorter than six characters. This means "-" from a
     * missing permission is retried on each call until the permission is granted.
     */
    public String getDeviceId()
    {
        if (deviceId == null || deviceId.length() < 6)
        {
            deviceId = generateDeviceId();
        }
        return deviceId;
    }


    /**
     * Seeds java.util.Random with the hash of the telephony device id, or of ANDROID_ID, and draws
     * six digits from 0 to 9. Because Random is deterministic for a seed, the same source string
     * always gives the same six digits.
     */
    @SuppressLint("MissingPermission")
    public String generateDeviceId()
    {
        String imei = "";

        if (!EasyPermissions.hasPermissions(driverApp, Manifest.permission.READ_PHONE_STATE)) {
            return "-";
        }

        try {
            TelephonyManager telephonyManager = (TelephonyManager) driverApp.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager.getDeviceId() != null) {
                imei = telephonyManager.getDeviceId();
            }
        }
        catch (Throwable t)
        {
            log.warn("Failed to get device id");
        }
        // Falls back to ANDROID_ID when the telephony lookup threw or returned null.
        if (imei.isEmpty())
        {
            imei = Settings.Secure.getString(driverApp.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        final Random random = new Random(imei.hashCode());
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            builder.append(Integer.toString(random.nextInt(10)));
        }
        return builder.toString();
    }

    public User getDriverInfo()
    {
        return driverInfo;
    }

    // Will fetch the jwt from cache if it exists and is not yet expired,
    // otherwise the provided endpoint will be called.
    public void fetchJwt(String endpoint, final TokenCallback callback) {
        // A cache hit needs a decodable "exp" claim. Tokens without one are removed and fetched
        // again every time, and a hit calls the callback synchronously.
        JwtToken jwtToken = jwtCache.get(endpoint);
        if(jwtToken != null && jwtToken.getExpiry() != null && currentServerTime() < jwtToken.getExpiry() - 60 * 1000){
            // Still valid for at least another minute.
            callback.onToken(jwtToken.token);
        }
        else
        {
            jwtCache.remove(endpoint);

            final String key = endpoint;
            apiClient.getJwt(endpoint, new ResponseCallback() {
                @Override
                public void onResponse(String requestCommand, Object extra, JsonObject2 info) {
                    // The fetched token is cached and returned without checking its expiry.
                    String token = info.optString("token");
                    if(token != null)
                    {
                        JwtToken jwtToken = new JwtToken();
                        jwtToken.token = token;
                        jwtCache.put(key, jwtToken);
                        callback.onToken(token);
                    }
                    else
                    {
                        callback.onTokenError();
                        ErrorLog.report(new Exception("Failed to get JWT."));
                    }
                }

                @Override
                public int onError(String requestCommand, Object extra, int errorCode) {
                    callback.onTokenError();
                    return 0;
                }
            }, null);
        }
    }

    public TagDisplayStyles getTagsManagerRef()
    {
        return tagsManager;
    }
    public Vehicle getVehicleInfo(int id)
    {
        return vehicleInfoById.get(id);
    }

    /**
     * Returns the same values pendingState uses for logged in (1) and logged out (2). It never
     * returns 3.
     */
    public int getSessionMode() {
        if (session != null)
            return 1;
        return 2;
    }

    /**
     * When no block is stored it returns fromCode(-1), which is SHIFT_BLOCK_PENDING. After
     * updateShiftBlock(null) the stored reason 0 gives SHIFT_BLOCK_NONE.
     */
    public ShiftBlockReason getShiftBlock() {
        if (shiftBlockHolder != null && !shiftBlockHolder.isNoBlock())
            return ShiftBlockReason.fromCode(shiftBlockHolder.block.reason);
        return ShiftBlockReason.fromCode(-1);
    }
    public int getPendingState()
    {
        return vehicleState;
    }

    /**
     * Maps server shift-block codes to a blocking flag and a message resource. blocking tells
     * whether the reason stops the driver.
     */
    public enum ShiftBlockReason {
        SHIFT_BLOCK_GENERAL(-100, true, R.string._shift_block),
        SHIFT_BLOCK_PENDING(-1, true),
        SHIFT_BLOCK_NONE(0, false),

        SHIFT_BLOCK_TOO_SHORT_PAUSE(201, false, R.string._shift_block_too_short_pause),

        SHIFT_BLOCK_USER_NOT_DRIVER(301, true, R.string._shift_block_user_not_driver),
        SHIFT_BLOCK_USER_SUSPENDED(302, true, R.string._shift_block_user_suspended),

        SHIFT_BLOCK_WRONG_APP_VERSION(102, true, R.string._shift_block_wrong_app_version),
        SHIFT_BLOCK_WRONG_DEVICE_ID(101, true, R.string._shift_block_wrong_device_id);

        private int code;
        private boolean blocking;
        private Integer messageRes;

        /**
         * Scans the constants for a matching code. For example, 301 gives
         * SHIFT_BLOCK_USER_NOT_DRIVER, while an unlisted 999 gives SHIFT_BLOCK_GENERAL.
         */
        public static ShiftBlockReason fromCode(int code) {
            // Try to get from existing enum values
            for (ShiftBlockReason reason : values()) {
                if (reason.getCode() == code) {
                    return reason;
                }
            }

            // If not found check if its a zero value
            if (code == 0) {
                return SHIFT_BLOCK_NONE;
            }

            // Any other unknown code is a general block
            return SHIFT_BLOCK_GENERAL;
        }

        /**
         * Constants built without a message use R.string.unknown.
         */
        ShiftBlockReason(int code, boolean blocking) {
            this(code, blocking, R.string.unknown);
        }

        ShiftBlockReason(int code, boolean blocking, Integer messageRes) {
            this.code = code;
            this.blocking = blocking;
            this.messageRes = messageRes;
        }

        public int getCode() {
            return code;
        }

        public boolean isBlocking() {
            return blocking;
        }

        public Integer getMessageRes() {
            return messageRes;
        }
    }

    public boolean isActive() {
        return active;
    }

    public static interface TokenCallback {
        public void onToken(String token);
        public void onTokenError();
    }

    private static void doNothing()
    {
    }

    public ArrayList<Vehicle> getAvailableVehicles()
    {
        return availableVehicles;
    }

    /**
     * Duplicates, judged by equals, are ignored, so each listener is notified once per change.
     */
    public void addListener(StateListener l)
    {
        if (!stateListeners.contains(l))
        {
            stateListeners.add(l);
        }
    }

    public void removeListener(StateListener l)
    {
        stateListeners.remove(l);
    }

    public SessionState getSessionState()
    {
        return sessionState;
    }

    /**
     * Acts only when bit 2 is set and a session is active (pendingState 1). It logs out and then
     * shows a popup with the no-login network error.
     */
    @Override
    public void onNetworkStatus(int info)
    {
        if ((info & 2) != 0)
        {
            if (pendingState == 1)
            {
                logout();
                Intent i = new Intent(driverApp.getApplicationContext(), DriverApp.resolveClass(GenericPopupActivity.class));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_FROM_BACKGROUND);
                i.putExtra("message", driverApp.getString(R.string._net_error_nologin));
                driverApp.startActivity(i);
            }
        }
    }

    /**
     * Expects milliseconds. As long as time_ms is past serverTs, each call requests company info
     * again, until a reply with a newer "ts" arrives.
     */
    public void checkSessionTimeout(long time_ms)
    {
        if (session != null && sessionState != null)
        {
            if (time_ms > sessionState.serverTs)
            {
                apiClient.getMyCompanyInfo(sessionCallback, null);
            }
        }
    }

    /**
     * Moves only from login pending (3) to logged out (2). Other states are left untouched and
     * nothing is notified.
     */
    public void resetWaitingState() {
        if (pendingState == 3)
        {
            pendingState = 2;
            notifyStateListeners(9, null);
        }
    }

    public void setSessionFlags(int flags)
    {
        if (session != null)
        {
            session.flags = flags;
            notifyStateListeners(11, null);
        }
    }

    /**
     * Passing nulls makes startSession run its logged-out branch.
     */
    public void logout() {
        startSession(null, null, null);
    }

    /**
     * Leaves no block stored, so getShiftBlock reports SHIFT_BLOCK_PENDING until the next shift
     * start reply.
     */
    public void clearShiftBlock()
    {
        shiftBlockHolder.setBlock(null);
    }

    /**
     * First stores a reason-0 block, so a missing or unparsable "shift_block" reads as
     * SHIFT_BLOCK_NONE. Then it replaces that block with the parsed one. The string round trip
     * maps a fresh copy of the JSON.
     */
    public void updateShiftBlock(JsonObject2 time_info) {
        ShiftBlock sb = new ShiftBlock();
        sb.reason = 0;
        shiftBlockHolder.setBlock(sb);

        if (time_info != null) {
            try {
                time_info = new JsonObject2(time_info.toString());
                sb = JsonMapper.fromJson(time_info, ShiftBlock.class);
                shiftBlockHolder.setBlock(sb);
            }
            catch (Exception ex) {
                ErrorLog.log("Unable to parse JSON in SessionManager.updateShiftBlock()", ex);
                ex.printStackTrace();
            }
        }
    }

    public void setVehicleState(int vehicleState) {
        this.vehicleState = vehicleState;
        notifyStateListeners(5, null);
    }

    /**
     * Sends the server logout, then a stop broadcast limited to this app's package by setPackage,
     * then logs out locally without waiting for the server reply.
     */
    public void stopDongle()
    {
        apiClient.logout(sessionCallback, null);
        Intent i = new Intent("com.cyridor.driver.obnedex.DongleExecutor#stop");
        i.setPackage(driverApp.getPackageName());
        driverApp.sendBroadcast(i);
        logout();
    }

    /**
     * Updates are dropped while there is no session.
     */
    public void sendLocationUpdate(long eventid, boolean onSite, Object extra)
    {
        if(hasSession()) {
            locationClient.sendLocationUpdate(eventid, onSite, vehicleCallback, extra);
        }
    }

    /**
     * Runs only while idle (vehicleState 0), so requests never overlap. Without a session it
     * clears the list instead of asking the server.
     */
    public void refreshVehicles()
    {
        if (vehicleState == 0)
        {
            if (session != null) {
                locationClient.getAvailableVehicleInfos(session.companyId, vehicleCallback);
                setVehicleState(1);
            } else {
                availableVehicles.clear();
                setVehicleState(0);
            }
        }
    }

    /**
     * Like the other login submitters, it passes the send time as the extra so the reply handler
     * can measure the round trip. The device-login reply is acted on only while pendingState is
     * still 3.
     */
    public void submitJobStatus(String ps, String uid, String pw) {
        apiClient.loginWithCompany(ps, uid, pw, buildClientInfo(), sessionCallback, new Long(System.currentTimeMillis()));
        pendingState = 3;
        notifyStateListeners(8, null);
        doNothing();
    }

    /**
     * Same flow as submitJobStatus, using the email login request.
     */
    public void submitAction(String action, String data) {
        apiClient.loginByEmail(action, data, buildClientInfo(), sessionCallback, new Long(System.currentTimeMillis()));
        pendingState = 3;
        notifyStateListeners(8, null);
        doNothing();
    }

    /**
     * Same flow as submitJobStatus, using the token login request.
     */
    public void submitEvent(String payload) {
        apiClient.loginWithToken(payload, buildClientInfo(), sessionCallback, new Long(System.currentTimeMillis()));
        pendingState = 3;
        notifyStateListeners(8, null);
        doNothing();
    }

    /**
     * Clears the block, so getShiftBlock reads pending, and then requests shift start info. The
     * reply sets the new block and the meter config.
     */
    public void stopShift()
    {
        if(session!=null) {
            clearShiftBlock();
            apiClient.getShiftStartInfo(sessionCallback, null);
        }
    }

    @Override
    public void onGpsDisabled() {
        // Posting runs the permission check on the handler's thread instead of the GPS callback
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                PermissionChecker.checkLocationPermission(driverApp, false);
            }
        });
    }
    /**
     * Marks SIP inactive, installs empty account settings and stops the backend.
     */
    private void resetSip()
    {
        active = false;
        sipAccount = new SipAccountSettings();
        driverApp.getSipBackend().stop();
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /** The shift's inspection as the server filed it (the shift start's reply), shown from the main menu. */
    public InspectionResult getInspection() {
        return pendingInspection;
    }

    public InspectionResult getPendingInspection() {
        return pendingInspection;
    }

    public void setPendingInspection(InspectionResult _pending) {
        pendingInspection = _pending;
    }

    /**
     * Reads the current SessionState, so the value is null after any session change until company
     * info supplies inspections.
     */
    public Inspections getInspections() {
        return sessionState.inspections;
    }

    /**
     * Handles the replies to session requests, dispatched by request name through
     * UserRequests.fromName.
     */
    private class SessionCallback implements ResponseCallback {
        @Override
        public int onError(String ucmd, Object extra, int status) {
            // A device login error during a pending login notifies mask 10 with the status and
            // logs out. login_fail is logged in either case. A shift start error is treated as no
            // block. The status is returned unchanged.
            switch (UserRequests.fromName(ucmd))
            {
                case POST_DEVICELOGIN:
                    if (pendingState == 3)
                    {
                        notifyStateListeners(10, new Integer(status));

                        logout();
                    }
                    analytics.logEvent("login_fail", null);
                    break;
                case GET_SHIFTSTARTINFO:
                    updateShiftBlock(null);
                    notifyStateListeners(13, null);
                    break;
                default:
                    break;
            }
            return status;
        }

        @Override
        public void onResponse(String ucmd, Object extra, JsonObject2 info) {
            switch (UserRequests.fromName(ucmd))
            {
                case POST_DEVICELOGIN:
                    // Ignores replies that arrive after a logout or reset, when pendingState is no
                    // longer 3.
                    if (pendingState == 3) {
                        try
                        {
                            driverApp.getChatManager().reset();
                            // The extra is the Long send time. For example, a request sent at
                            // 10,000 and answered at 10,300 gives a 300 ms interval, and resetting
                            // minSyncIntervalMs lets any login under 5 s replace the offset.
                            if (extra != null && extra instanceof Long) {
                                minSyncIntervalMs = 5000;
                                updateSyncOffset(info.optLong("ts", 0L),
                          System.currentTimeMillis() - (Long) extra);
                            }
                      // A JsonException raised before startSession, for example from
                      // getJSONObject, leaves pendingState at 3 with no session started.
                      JsonObject2 session_info = info.getJSONObject("session");
                            JsonObject2 company_info = info.optJSONObject("info");
                            JsonObject2 driver_data = info.getJSONObject("driver_data");
                            JsonObject2 permit_info = info.optJSONObject("permits");
              if (permit_info != null) {
                try {
                  PermitsResponse permitsResponse = CommonJSONMapper.get().readValue(permit_info.toString(), PermitsResponse.class);
                  driverApp.getPermitUploader().setPermits(permitsResponse);
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
              JsonObject2 dispatch_account_status = info.optJSONObject("account_status");
              if (dispatch_account_status != null) {
                try {
                  DispatchAccountStatus dispatchAccountStatus = CommonJSONMapper.get().readValue(dispatch_account_status.toString(), DispatchAccountStatus.class);
                  driverApp.getBankAccountManager().setAccountStatus(dispatchAccountStatus);
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
              driverApp.getLocationReporter().getUploader().setServer(info.optString("dtp-server"));
              ChatSettings newSession = new ChatSettings(session_info);
                            // startSession resets keyMap, so the key map and app config must be
                            // parsed after it, or they would be wiped.
                            startSession(newSession, company_info, driver_data);
                            parseKeyMap(driver_data);
                            parseAppConfig(info.optJSONObject("app_config"));
                            String updateUrl = info.optString("update_url", null);
                            if (updateUrl != null) {
                                ApkUpdater.startUpdate(driverApp, updateUrl);
                            }
                            // A blank or missing login message shows nothing.
                            showMessage(info.optString("login_msg"));
                            analytics.logEvent("login", null);
                        } catch (JsonException e) {
                            log.warn("Failed set login", e);
                        }
                    }
                    break;
                case GET_MYDRIVERINFO:
                    try {
                        // On a parse failure driverInfo goes back to null, and no listener is
                        // notified.
                        driverInfo = new User();
                        driverInfo.parse(info.getJSONObject("user"));
                        notifyStateListeners(11, null);
                    } catch (JsonException e) {
                        driverInfo = null;
                        log.warn("Failed set myDriverInfo", e);
                    }
                    break;
                case GET_MYCOMPANYINFO:
                    // The company settings sit under "info" in this reply, and applyCompanyInfo
                    // ignores a missing object.
                    info = info.optJSONObject("info");
                    applyCompanyInfo(info);
                    break;
                case GET_SHIFTSTARTINFO: {
                    // Meter config is applied only while a session exists, but the shift block and
                    // mask 13 are updated either way.
                    JsonObject2 time_info = info.optJSONObject("sinfo");
                    if (time_info != null && hasSession()) {
                        sessionState.applyMeterConfig(time_info);
                        notifyStateListeners(12, null);
                    }

                    updateShiftBlock(info.optJSONObject("shift_block"));

                    notifyStateListeners(13, null);
                    break;
                }
                case GET_MYUSERINFO:
                    driverOps= new DriverOps(info);
                    break;
                case POST_PING:
                {
                    try
                    {
                        // After mapping and notifying mask 15, it fetches the last queued mail
                        // when any is queued. A nonzero presence id opens the challenge popup with
                        // its id and deadline.
                        pingResponse = CommonJSONMapper.get().readValue(info.toString(), PingResponse.class);
                        notifyStateListeners(15, null);
                        if (pingResponse.msg_stats.mail.queued > 0) {
                            driverApp.getChatManager().fetchMessage(pingResponse.msg_stats.mail.last.id);
                        }
                        if (pingResponse.presence != null && pingResponse.presence.id != 0) {
                            Intent presence = new Intent(driverApp, DriverApp.resolveClass(PresencePopupActivity.class));
                            presence.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            presence.putExtra("challenge_id", pingResponse.presence.id);
                            presence.putExtra("challenge_deadline", pingResponse.presence.deadline);
                            driverApp.startActivity(presence);
                        }
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Handles vehicle list and company extras replies. An error only returns the vehicle list
     * state to idle.
     */
    private class VehicleCallback implements ResponseCallback {

        @Override
        public int onError(String requestCommand, Object extra, int errorCode) {
            switch (ApiCommand.fromName(requestCommand)) {
                case GET_AVAILABLEVEHICLEINFOS:
                    setVehicleState(0);
                    break;
                default:
                    break;
            }
            return errorCode;
        }

        @Override
        public void onResponse(String requestCommand, Object extra, JsonObject2 info) {
            switch (ApiCommand.fromName(requestCommand)) {
                case GET_AVAILABLEVEHICLEINFOS:
                    try {
                        // The list is cleared before parsing, so a parse error leaves a partial
                        // list. setVehicleState runs after the catch either way, so a successful
                        // reply notifies mask 5 twice.
                        availableVehicles.clear();
                        JsonArray2 vehicles = info.getJSONArray("vehicleinfos");
                        for (int i = 0; i < vehicles.length(); i++) {
                            final Vehicle veh = new Vehicle(vehicles.getJSONObject(i));
                            availableVehicles.add(veh);
                        }
                        notifyStateListeners(5, null);
                    } catch (JsonException e1) {
                        e1.printStackTrace();
                    }
                    setVehicleState(0);
                    break;

                case GET_COMPANYEXTRAS:
                    // mergeExtras returns null without a session or on a JSON error, and
                    // applyCompanyExtras then changes nothing.
                    JsonObject2 merged_extra = mergeExtras(info);
                    applyCompanyExtras(merged_extra);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Collects the strings from the "ops" array. A parse failure keeps the entries read up to that
     * point.
     */
    public static final class DriverOps {

        public DriverOps( JsonObject2 c_ ){
            try {
                JsonArray2 j_a = c_.optJSONArray("ops");
                if( j_a != null ) {
                    for( int i=0; i<j_a.length(); i++ ) {
                        ops.add( j_a.getString(i) );
                    }
                }
            } catch( JsonException e_ ) {
                e_.printStackTrace();
            }
        }

        public List<String> ops = new ArrayList<>();
    }

    /**
     * A null config resets SIP entirely. Otherwise the "active" flag decides whether the account
     * from "sip_account" is mapped and registered. A JsonException, such as a missing account
     * object, leaves SIP marked inactive.
     */
    public void applySipConfig(JsonObject2 c_)
    {
        if(c_ == null)
        {
            resetSip();
        }
        else
        {
            try {
                active = (c_.optInt("active", 0) != 0);
                if (active) {
                    sipAccount = JsonMapper.fromJson(c_.getJSONObject("sip_account"), SipAccountSettings.class);
                    driverApp.getSipBackend().registerAccount();
                }
            } catch (JsonException e) {
                active = false;
            }
        }
    }

    /**
     * Sets or clears the session and resets per-session state in a fixed order, then runs either
     * the logged-in setup or the logged-out teardown. Finally it notifies mask 1 or 2.
     */
    public void startSession(ChatSettings	settings,
                             JsonObject2 c_, JsonObject2 driver_data)
    {
        session = settings;
        driverApp.getPendingRatingManager().refresh();
        driverApp.getAlarmController().reset();
        driverApp.getSipCallManager().reset();
        if (session != null) {
            pendingState = 1;
        } else {
            pendingState = 2;
        }
        vehicleState = 0;
        driverApp.getZoneCheckInManager().onSessionUpdated(settings);
        // The refresh is removed before it may be reposted below, so only one ping chain ever
        // runs.
        handler.removeCallbacks(refreshRunnable);
        driverInfo = null;
        // A fresh SessionState must exist before applyCompanyInfo writes into it.
        sessionState = new SessionState(); // reset all variables
        keyMap = new KeyMap(); // key map
        jwtCache.clear(); // jwt tokens

        if (session != null) {
            trafficSnapshot = trafficSource.createSnapshot();

            driverApp.getLocationReporter().scheduleTask(session);
            driverApp.startSessionService();
            handler.postDelayed(refreshRunnable, 5 * 60 * 1000);

            apiClient.getMyDriverInfo(sessionCallback, null);
            apiClient.getMyUserInfo(sessionCallback, null);
            applyCompanyInfo(c_);
            driverApp.getSmsAlertManager().loadRules(c_.optJSONObject("textback"));

            // Uses the stickiness that applyCompanyInfo just set. Calling this earlier would pass
            // the default of 0.
            driverApp.getZoneCheckInManager().setAccuracyFactor(sessionState.zoneStickiness);

            // Applies the cached extras at once, then asks the server for changes since the cached
            // timestamp. The reply is merged through VehicleCallback.
            AtomicLong extras_ts = new AtomicLong(0);
            JsonObject2 company_extras = storage.loadUserJson(settings.companyId, 0, "extras", extras_ts);
            applyCompanyExtras(company_extras);
            locationClient.getCompanyExtras(settings, extras_ts.longValue(), vehicleCallback);
            log.info("started session {}, uid {}", session.sessionId, session.userId);

            driverApp.getLocationService().addListener(this);
            // driver_data must be non-null whenever a session is passed in.
            JsonObject2 sip_account = driver_data.optJSONObject( "phone" );
            applySipConfig(sip_account);

            analytics.setUserProperty("company_id", Integer.toString(settings.companyId));
            analytics.setUserProperty("node_url", ServerRegistry.getNodeUrl());
            analytics.setUserId(Integer.toString(settings.userId));
            util.ErrorLog.setSessionKeys(settings.companyId, ServerRegistry.getNodeUrl(), settings.userId);

            pingResponse = null;
        } else {
            driverApp.getLocationReporter().scheduleTask(null);
            driverApp.stopSessionService();
            // restore the unit system from the preferences
            final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(driverApp);
            if (shared != null) {
                DistanceFormat.setUnitSystemByName(shared.getString(
                        PreferenceKeys.MainKey.PREF_MAIN_KEY_UNITS.toString(),
                        UnitSystem.METRIC.toString()
                        ));
            }
            driverApp.getSmsAlertManager().loadRules(null);
            log.info("ended session");
            driverApp.getLocationService().removeListener(this);
            resetSip();
            // Logs usage for the session that just ended and clears its snapshot.
            reportSessionUsage();
        }

        setCurrentInspection(null);
        currentInspection = null;

        notifyStateListeners(session == null ? 2 : 1, null);
    }

    /**
     * Shows a trimmed, non-empty login message as a popup and also adds it to chat as a message
     * from "Central". Ids count down from the static counter, so the first message gets -1 and the
     * next -2.
     */
    private void showMessage(String s) {
        if(s != null)
        {
            s = s.trim();
            if(s.length() > 0) {
                Intent i = new Intent(driverApp.getApplicationContext(), DriverApp.resolveClass(BasicMessagePopupActivity.class));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_FROM_BACKGROUND);
                i.putExtra("msgtext", s);
                driverApp.startActivity(i);

                ChatMessage m = new ChatMessage(-1, "Central", s, null, System.currentTimeMillis());
                m.id = --messageCounter;
                m.state = 2;
                driverApp.getChatManager().addMessage(false, m);
            }
        }
    }

    /**
     * getExpiry Base64-decodes the second dot-separated part of the token as URL-safe JSON and
     * turns "exp" seconds into milliseconds. For example, exp 2000 gives 2,000,000. A missing
     * "exp" gives null, and a malformed token is logged and also gives null.
     */
    public class JwtToken
    {
        public String token;

        public Long getExpiry() {
            try {
                String tokenB64 = token.split(Pattern.quote("."))[1];
                byte[] json = Base64.decode(tokenB64, Base64.URL_SAFE);
                String jsonText = new String(json, "UTF-8");
                JsonObject2 obj = new JsonObject2(jsonText);
                int expiry = obj.optInt("exp", -1);
                if(expiry != -1)
                {
                    // The long literal makes the multiplication happen in long, so large expiry
                    // values do not overflow int.
                    return expiry * 1000l;
                }

            } catch (Exception e) {
                ErrorLog.log("Failed to get expiry time for JWT.", e);
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * setBlock(null) raises isNoBlock but keeps the old block object, so readers must check
     * isNoBlock before reading block, as getShiftBlock does.
     */
    public class ShiftBlockHolder {
        private ShiftBlock block = null;
        private boolean isNoBlock = true;

        public void setBlock(ShiftBlock newBlock) {
            if (newBlock == null) {
                this.isNoBlock = true;
            } else {
                this.block = newBlock;
                this.isNoBlock = false;
            }
        }

        public boolean isNoBlock() {
            return isNoBlock;
        }
    }
}
