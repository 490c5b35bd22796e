/*
 * Tracks which geofenced zone the device is in and drives check-in to that zone. GPS fixes arrive
 * through onLocationChanged, are matched against the ZoneIndex and folded into a LocationState
 * that switches zone only after a grace period. onZoneStateChanged applies the distance and
 * time-to-enter rules and may start a countdown thread whose ticks are posted to the Handler and
 * end in Arrived, Left or Timeout events. Queue summaries, queue deltas and history are fetched
 * into the ZoneQueueCache or slot counts, and refresh listeners are told afterward. Nothing is
 * requested until onSessionUpdated sets a nonzero subscription.
 */
package app.jobs;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import app.geofence.Vertex;
import app.geofence.ZoneRegion;
import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;
import com.cyridor.common.data.api.v2.ZoneApiTypes;
import com.cyridor.common.data.config.ZoneCheckInRules;
import dispatch.storage.DispatchStore;
import geo.ZoneIndex;
import model.ChatSettings;
import geo.GeoPoint2;
import model.ZoneStatus;
import server.api.DispatchApi;
import server.api.ZoneApi;
import net.ApiContext;
import net.ResponseCallback;
import commands.ApiCommand;
import util.JsonMapper;
import gps.GpsSource;
import reservation.Reservation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZoneCheckInManager implements GpsSource.GpsListener {
    public static class CheckInEvent {
        public static class Arrived extends CheckInEvent {
        }

        public static class Left extends CheckInEvent {
        }

        public static class Timeout extends CheckInEvent {
        }

        /**
         * Carries the milliseconds left when the tick ran; on the tick that reaches the deadline
         * it can be zero or negative, because the event is sent after onCountdownTick has already
         * stopped the countdown.
         */
        public static class Countdown extends CheckInEvent {
            private long remainingMillis;

            public Countdown(long deltaMillis) {
                this.remainingMillis = deltaMillis;
            }

            public long getRemainingMillis() {
                return remainingMillis;
            }
        }
    }

    /**
     * Last queue position reported through updateCheckInState; zoneId stays 0 until the first
     * report.
     */
    public static class CheckInState {
        public int zoneId = 0;
        public int slotIndex = 0;
        public int queueIndex = 0;
    }

    /**
     * Routes DispatchApi replies by command name; errors are returned unchanged and trigger
     * nothing.
     */
    private class ResponseHandler implements ResponseCallback {
        @Override
        public int onError(String path, Object extra, int status) {
            switch (ApiCommand.fromName(path)) {
            }
            return status;
        }

        @Override
        public void onResponse(String path, Object extra, JsonObject2 response) {
            switch (ApiCommand.fromName(path)) {
                case GET_ZONEQUEUESUMMARY:
                    zoneQueues.updateZoneSummary(response);
                    refreshAndNotify();
                    // These counters only feed the log line written when the subscription ends.
                    ++updateCounts.summaryUpdates;
                    break;
                case GET_ZONEQUEUEDELTA: {
                    try {
                        // The zone id and since-timestamp come back from the extra built in
                        // requestZoneQueue; a JSON error here drops the reply with no refresh and
                        // no count.
                        JsonObject2 request = (JsonObject2) extra;
                        int zoneId = request.getInt("zid");
                        long queueTimestamp = request.getLong("ts");

                        zoneQueues.updateZoneQueue(zoneId, queueTimestamp, response);
                        refreshAndNotify();
                        ++updateCounts.queueUpdates;
                    } catch (JsonException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    public static class UpdateCounts {
        public int summaryUpdates = 0;
        public int queueUpdates = 0;
    }

    Logger logger = LoggerFactory.getLogger(ZoneCheckInManager.class);

    DispatchApi client;
    ZoneApi historyClient;
    DispatchStore owner;
    GpsSource locationSource;
    Handler handler;
    /**
     * Subscription level copied from ChatSettings; while it is 0 every request method returns
     * without sending.
     */
    int subscribed = 0;
    ZoneIndex zoneIndex = new ZoneIndex();
    ArrayList<ZoneRegion> zones = new ArrayList<ZoneRegion>();
    ZoneQueueCache zoneQueues = new ZoneQueueCache();
    private ZoneCheckInRules rules;
    /**
     * Multiplies the grace period in LocationState.shouldUpdate; at its reset value 0 the grace
     * becomes 0 seconds.
     */
    float accuracyFactor = 0.0f;
    LocationState locationState = new LocationState(null, null);
    private ResponseHandler responseHandler = new ResponseHandler();
    /**
     * Counts of applied replies, logged and zeroed by onSessionUpdated on unsubscribe.
     */
    final UpdateCounts updateCounts = new UpdateCounts();
    ArrayList<RefreshListener> refreshListeners = new ArrayList<>();
    CheckInState checkInState = new CheckInState();
    /**
     * History requests in flight; requestHistory adds one and historyHandler removes one per reply
     * or error, never going below 0.
     */
    int pendingRequests = 0;
    /**
     * Server timestamp of the last applied history reply, passed with the next history request; 0
     * until then and after unsubscribing.
     */
    long lastSyncTs = 0;
    /**
     * Latest slot counts per zone id; a later history change for a zone replaces the earlier one.
     */
    HashMap<Integer, ZoneApiTypes.SlotCounts> slotCounts = new HashMap<Integer, ZoneApiTypes.SlotCounts>();
    ResponseCallback historyHandler = new ResponseCallback() {
        @Override
        public int onError(String path, Object extra, int status) {
            if (pendingRequests > 0) --pendingRequests;
            return 0;
        }

        @Override
        public void onResponse(String path, Object extra, JsonObject2 response) {
            // A reply that JsonMapper cannot parse still counts as finished and leaves lastSyncTs
            // and slotCounts as they were.
            if (pendingRequests > 0) --pendingRequests;
            try {
                ZoneApiTypes.ZoneHistoryResponse history = JsonMapper.parse(response, ZoneApiTypes.ZoneHistoryResponse.class);
                lastSyncTs = history.ts;
                for (ZoneApiTypes.ZoneHistoryCounts counts : history.changes) {
                    slotCounts.put(counts.zone_id, counts.counts);
                }
                refreshAndNotify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private ArrayList<CheckInListener> listeners = new ArrayList<>();
    /**
     * Wall-clock milliseconds at which the countdown expires; compared against
     * System.currentTimeMillis() by ticks and refreshAndNotify.
     */
    public long deadline;
    private Thread countdownThread;
    private Object timerLock = new Object();
    /**
     * Zone targeted by the last enter or exit event; during a countdown, isInsideZone checks the
     * latest fix against it.
     */
    public ZoneRegion currentZone;

    public ZoneCheckInManager(ApiContext ac, DispatchStore owner, GpsSource locationSource) {
        this.client = new DispatchApi(ac);
        this.historyClient = new ZoneApi(ac);
        this.owner = owner;
        this.locationSource = locationSource;
        // A Handler built this way binds to the constructing thread's Looper, so the manager must
        // be created on a thread with a Looper, and countdown ticks and scheduled refreshes run on
        // that thread.
        this.handler = new Handler();
    }

    /**
     * A countdown whose deadline has passed without check-in is stopped and reported as Timeout
     * once; then every refresh listener is called whether or not anything changed.
     */
    private void refreshAndNotify() {
        boolean countingDown = isCountingDown();
        if (countingDown && deadline - System.currentTimeMillis() <= 0 && !isCheckedIn()) {
            boolean wasCountingDown = stopCountdown();
            if (wasCountingDown) {
                notifyListeners(new CheckInEvent.Timeout());
            }
        }
        for (RefreshListener l : refreshListeners) {
            l.onRefresh();
        }
    }

    /**
     * Rebuilds the list and index from scratch; an entry that fails to parse is skipped while the
     * rest still load. ensureSummaries then gives each loaded zone a summary so it shows in
     * copyQueueSummaries before any server data arrives.
     */
    private void loadZones(JsonArray2 data) {
        zones.clear();
        zoneIndex.clear();
        for (int i = 0; i < data.length(); ++i) {
            try {
                ZoneRegion zone = new ZoneRegion(data.getObject(i));
                zones.add(zone);
                zoneIndex.add(zone);

            } catch (JsonException e) {
                e.printStackTrace();
            }
        }
        zoneQueues.ensureSummaries(zones);
    }

    /**
     * Debounced record of which zone the fixes fall in. A new instance is made for each zone
     * switch, so createdAt measures time spent in the current zone and sets the grace period.
     */
    public class LocationState {
        ZoneRegion zone = null;
        Location location = null;
        long createdAt = 0L;
        long checkedAt = 0L;
        long firstMissAt = 0L;
        int missCount = 0;
        int updateCount = 0;
        /**
         * Starts at 1, the only status for which isLocationUsable accepts fixes;
         * onZoneStateChanged overwrites it with the event code.
         */
        int status = ZONE_STATUS_REGISTERING;

        public LocationState(Location location, ZoneRegion zone) {
            this.zone = zone;
            this.location = location;
            this.createdAt = this.checkedAt = System.currentTimeMillis();
        }

        int getZoneId() {
            return zone != null ? zone.id : 0;
        }

        void resetMisses() {
            missCount = 0;
            firstMissAt = 0;
            checkedAt = System.currentTimeMillis();
        }

        void recordMiss() {
            ++missCount;
            ++updateCount;
            if (firstMissAt == 0) {
                firstMissAt = System.currentTimeMillis();
            }
        }

        /**
         * Decides whether a run of misses has lasted long enough to switch zone; with no zone yet
         * it switches at once. Example: 200 s in the zone gives 20 s of grace, a non-GPS fix
         * doubles it to 40, and accuracyFactor 1.5 makes 60, so the switch happens once the first
         * miss is over 60 s old.
         */
        boolean shouldUpdate(int newZoneId, Location newLocation) {
            if (zone == null) {
                return true;
            }
            if (firstMissAt == 0) {
                return false;
            }
            int age = (int) ((System.currentTimeMillis() - createdAt) / 1000);
            long secondsSinceMiss = (System.currentTimeMillis() - firstMissAt) / 1000;
            float gracePeriod = getGraceSeconds(age);
            boolean fromGps = "gps".equals(newLocation.getProvider());
            if (fromGps) {
                gracePeriod *= 1;
            } else {
                gracePeriod *= 2;
            }
            gracePeriod *= accuracyFactor;
            return secondsSinceMiss > gracePeriod;
        }

        /**
         * Reads the status of the manager's current locationState, so every fix is rejected after
         * an enter or exit event sets it. Otherwise it accepts the first fix, any fix with
         * accuracy under 100 m, anything replacing a network fix, or any fix once the held one is
         * over a minute old.
         */
        public boolean isLocationUsable(Location newLocation) {
            if (locationState.status != ZONE_STATUS_REGISTERING) {
                return false;
            }
            if (zone == null || location == null) {
                return true;
            }
            if (newLocation.hasAccuracy() && newLocation.getAccuracy() < 100) {
                return true;
            }
            if ("network".equals(location.getProvider())) {
                return true;
            }
            return location.getTime() < System.currentTimeMillis() - 60 * 1000;
        }

        /**
         * Grace in seconds grows with time in the zone: under 1 minute 10, under 5 minutes 20,
         * under 10 minutes 60, after that 120.
         */
        int getGraceSeconds(int duration) {
            if (duration < 60) {
                return 10;
            } else if (duration < 60 * 5) {
                return 20;
            } else if (duration < 60 * 10) {
                return 60;
            } else {
                return 60 * 2;
            }
        }
    }

    /**
     * Shortest distance in metres from p0 to the segment p1–p2, with x as longitude and y as
     * latitude, using Location.distanceTo for the three triangle sides. If the angle facing the
     * longer of a and b is acute, the perpendicular foot lies on the segment, and the height
     * a·sin(angle at p1) from the law of cosines is used; otherwise the nearer endpoint is used.
     * Example: a = b = 5 and c = 8 give cos 0.8, sin 0.6 and distance 3.
     */
    static double distanceToSegment(Vertex p1, Vertex p2, Vertex p0) {
        Location l0 = new Location("");
        l0.setLongitude(p0.x);
        l0.setLatitude(p0.y);

        Location l1 = new Location("");
        l1.setLongitude(p1.x);
        l1.setLatitude(p1.y);

        Location l2 = new Location("");
        l2.setLongitude(p2.x);
        l2.setLatitude(p2.y);

        double a = l0.distanceTo(l1);
        double b = l0.distanceTo(l2);
        double c = l1.distanceTo(l2);
        double t_a = Math.max(a, b);
        double t_b = Math.min(a, b);
        double t_c = c;

        double distance = t_b;
        if (Math.pow(t_a, 2.0) < Math.pow(t_b, 2.0) + Math.pow(t_c, 2.0)) {
            double acos = Math.acos((Math.pow(a, 2.0) + Math.pow(t_c, 2.0) - Math.pow(b, 2.0)) / (2.0 * a * t_c));
            distance = Math.min(t_b, a * Math.sin(acos));
        }
        return distance;
    }

    /**
     * The thread reference doubles as the countdown flag: startCountdown sets it, and
     * stopCountdown or the interrupted thread clears it.
     */
    public boolean isCountingDown() {
        return countdownThread != null;
    }

    public void notifyListeners(CheckInEvent event) {
        for (CheckInListener l : listeners) {
            l.onCheckInEvent(event);
        }
    }

    /**
     * Sends lastSyncTs, and each call counts as pending until historyHandler sees its reply or
     * error.
     */
    public void requestHistory() {
        if (subscribed == 0) return;

        ++pendingRequests;
        historyClient.getZoneHistory(lastSyncTs, historyHandler);
    }

    public void requestZoneQueue(int zoneId) {
        try {
            if (subscribed == 0) return;

            // A zone with no cached queue has timestamp 0 and so is requested from 0 in any case;
            // 18 minutes is 1,080,000 ms.
            long timestamp = zoneQueues.getZoneTimestamp(zoneId);
            // Request the whole queue again when the cached one is too old
            if (SessionManager.currentServerTime() - timestamp > 18 * 60 * 1000) {
                timestamp = 0;
            }
            // The zone id and timestamp travel as the request's extra so ResponseHandler can pass
            // them to updateZoneQueue, where a timestamp of 0 rebuilds the zone's queue.
            JsonObject2 extra = new JsonObject2();
            extra.putInt("zid", zoneId);
            extra.putLong("ts", timestamp);
            client.getZoneQueueDelta(zoneId, timestamp, responseHandler, extra);
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the cached summary timestamp, which clear() resets to 0 on every session change.
     */
    public void requestZoneSummary() {
        if (subscribed == 0) return;

        client.getZoneQueueSummary(zoneQueues.getSummaryTimestamp(), responseHandler, null);
    }

    public void removeListener(CheckInListener listener) {
        listeners.remove(listener);
    }

    /**
     * A nonzero zone with an enter (2) or exit (3) event targets that zone; any other input resets
     * the LocationState, re-runs the last fix and, for zone 0, ends a running countdown with
     * Timeout. For a targeted zone, the rules decide whether auto check-in is allowed; without
     * rules, or outside the zone without a fix, it stays allowed.
     */
    public void onZoneStateChanged(int zoneId, int event) {
        if (zoneId != 0 && (event == STATE_ENTER_ZONE || event == STATE_EXIT_ZONE)) {
            currentZone = getZoneById(zoneId);
        } else {
            // A fresh state has status 1, so the following onLocationChanged accepts the last fix
            // again.
            locationState = new LocationState(null, null);
            onLocationChanged(locationSource.getLastLocation());
            if (zoneId == 0) {
                if (isCountingDown()) {
                    boolean wasCountingDown = stopCountdown();
                    if (wasCountingDown) {
                        notifyListeners(new CheckInEvent.Timeout());
                    }
                }
            }
            return;
        }
        Location l = locationSource.getLastLocation();
        boolean autoCheckIn = true;

        if (rules != null) {
            if (isInsideZone(currentZone, l)) {
                if (rules.time_to_enter != 0) {
                    autoCheckIn = false;
                }
            } else {
                Vertex pos = null;

                Log.d("TEST", "Distance limit " + rules.distance_limit);

                if (l != null) {
                    pos = new Vertex(l.getLongitude(), l.getLatitude());
                    double distance = distanceToZone(currentZone, pos);
                    Log.d("TEST", "Distance to zone " + distance);
                    if (hasDistanceLimit()) {
                        if (distance > rules.distance_limit) {
                            autoCheckIn = false;
                        }
                    }
                    if (autoCheckIn) {
                        if (hasTimeToEnter()) {
                            Log.d("TEST", "Can check in as long as zone is reached before deadline.");
                            startCountdown();
                        }
                    }
                }
            }
        }

        // Pinning the state to the zone with the event as status makes isLocationUsable reject
        // further fixes, and status 2 is what isCheckedIn reports. A countdown started above does
        // not prevent this.
        if (currentZone != null && autoCheckIn) {
            this.locationState = new LocationState(null, currentZone);
            this.locationState.status = event;

            refreshAndNotify();
        }
    }

    /**
     * Clears location tracking, zones and the queue cache on every call, leaving no zones until
     * onLoaded runs again. Only an unsubscribe also clears the counters, slot counts and history
     * sync state, so a change between two nonzero levels keeps lastSyncTs.
     */
    public void onSessionUpdated(ChatSettings session) {
        locationSource.removeListener(this);
        locationState = new LocationState(null, null);
        zoneIndex.clear();
        zones.clear();
        zoneQueues.clear();
        accuracyFactor = 0.0f;

        this.subscribed = session != null ? session.subscribed : 0;

        if (subscribed != 0) {
            locationSource.addListener(this);
            onLocationChanged(locationSource.getLastLocation());
        } else {
            locationSource.removeListener(this);
            logger.info("Zone summary updates: {}, Zone queue delta updates: {}",
                    updateCounts.summaryUpdates, updateCounts.queueUpdates);
            updateCounts.queueUpdates = updateCounts.summaryUpdates = 0;
            slotCounts.clear();
            lastSyncTs = 0;
            pendingRequests = 0;
        }
        refreshAndNotify();
    }

    /**
     * With null rules, onZoneStateChanged allows auto check-in while canCheckIn refuses it.
     */
    public void setRules(ZoneCheckInRules rules) {
        this.rules = rules;
    }

    public void setAccuracyFactor(float accuracyFactor) {
        this.accuracyFactor = accuracyFactor;
    }

    public void onLoaded(JsonArray2 array) {
        loadZones(array);
    }

    /**
     * Each call moves the deadline to time_to_enter seconds from now (90 gives now + 90000 ms),
     * but only one ticking thread is ever started. Needs rules to be set. That thread posts a tick
     * and a Countdown event to the handler about once a second.
     */
    public void startCountdown() {
        synchronized (timerLock) {
            Log.d("TEST", "Starting countdown.");
            deadline = System.currentTimeMillis() + rules.time_to_enter * 1000L;
            if (countdownThread == null) {
                countdownThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (true) {
                                // Ticks are posted, not run here, so onCountdownTick and the
                                // listeners run on the handler's thread; this thread only posts
                                // and sleeps.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("TEST", "Ticking countdown.");
                                        onCountdownTick();
                                        notifyListeners(new CheckInEvent.Countdown(deadline - System.currentTimeMillis()));
                                    }
                                });
                                Thread.sleep(1000);
                            }
                        } catch (InterruptedException e) {
                            synchronized (timerLock) {
                                if (countdownThread == Thread.currentThread()) {
                                    countdownThread = null;
                                }
                            }
                        }
                    }
                });
                countdownThread.start();
            }
        }
    }

    /**
     * Returns true only to the caller that actually stopped a running thread, so Timeout, Arrived
     * or Left is sent once even when several paths try to end the countdown.
     */
    public boolean stopCountdown() {
        synchronized (timerLock) {
            Log.d("ZONE", "Stopping countdown.");
            if (countdownThread != null) {
                countdownThread.interrupt();
                countdownThread = null;
                return true;
            }
            return false;
        }
    }

    public void addRefreshListener(RefreshListener listener) {
        if (!refreshListeners.contains(listener))
            refreshListeners.add(listener);
    }

    /**
     * Posted through the handler so the reset runs after the current tick returns; zone 0 with
     * STATE_UNREGISTERED takes the reset path of onZoneStateChanged.
     */
    public void scheduleRefresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onZoneStateChanged(0, STATE_UNREGISTERED);
                refreshAndNotify();
            }
        });
    }

    public void removeRefreshListener(RefreshListener l) {
        refreshListeners.remove(l);
    }

    /**
     * The zone queue is fetched only when the reported timestamp is newer than the cached one; a
     * zone with no cached queue has 0, so any positive timestamp triggers a fetch.
     */
    public void updateCheckInState(int zoneId, int slotIndex, int index, long timestamp) {
        checkInState.zoneId = zoneId;
        checkInState.slotIndex = slotIndex;
        checkInState.queueIndex = index;

        if (timestamp > zoneQueues.getZoneTimestamp(zoneId)) {
            requestZoneQueue(zoneId);
        }
        refreshAndNotify();
    }

    public interface CheckInListener {
        void onCheckInEvent(CheckInEvent event);
    }

    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * The point counts as inside only when the zone that findAt returns there has the same id, so
     * where zones overlap, only that zone counts.
     */
    public boolean isInsideZone(ZoneRegion zone, Location l) {
        GeoPoint2 point = new GeoPoint2(l.getLongitude(), l.getLatitude());
        ZoneRegion at = zoneIndex.findAt(point);
        return at != null && at.id == zone.id;
    }

    public void addListener(CheckInListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Distance is measured to the nearest boundary edge. Example: with a limit of 500, a position
     * 320 m away passes, and a limit of 0 or less lets any distance pass.
     */
    public boolean canCheckIn(ZoneRegion zone) {
        boolean autoCheckIn = false;
        if (rules != null) {
            Location l = locationSource.getLastLocation();
            Vertex pos = new Vertex(l.getLongitude(), l.getLatitude());
            double distance = distanceToZone(zone, pos);

            if (distance <= rules.distance_limit || !hasDistanceLimit()) {
                autoCheckIn = true;
            }
        }
        return autoCheckIn;
    }

    /**
     * Called both from the countdown ticks and on location updates. Reaching the zone sends
     * Arrived; hitting the deadline outside sends Left.
     */
    public void onCountdownTick() {
        Log.d("TEST", "Time left " + (deadline - System.currentTimeMillis()));
        if (isCountingDown()) {
            Location l = locationSource.getLastLocation();

            boolean insideZone = isInsideZone(currentZone, l);

            boolean deadlineReached = System.currentTimeMillis() >= deadline;

            // Being inside wins over the deadline, so reaching the zone on the last tick still
            // sends Arrived.
            if (deadlineReached || insideZone) {
                boolean wasCountingDown = stopCountdown();
                if (wasCountingDown) {
                    notifyListeners(insideZone ? new CheckInEvent.Arrived() : new CheckInEvent.Left());
                }
                // The countdown is already stopped here, so the deferred reset sends no second
                // event.
                scheduleRefresh();
            }
        }
    }

    /**
     * Status 2 comes only from onZoneStateChanged with an enter event; fixes alone leave status at
     * 1.
     */
    public boolean isCheckedIn() {
        return locationState.status == STATE_ENTER_ZONE;
    }

    public void resetQueues() {
        zoneQueues.clear();
    }

    /**
     * Minimum over all edges of the boundary, including the closing edge from the last vertex to
     * the first. A point inside the zone still gets its distance to the nearest edge rather than
     * 0, and an empty boundary gives -1.
     */
    public double distanceToZone(ZoneRegion zone, Vertex v) {
        Vertex[] vertices = zone.boundary.getVertices();
        double distance = -1;
        int i = 0;
        while (i < vertices.length) {
            Vertex start = vertices[i];
            i++;
            // The last vertex connects back to the first one
            double d = distanceToSegment(start, vertices[i % vertices.length], v);
            if (distance < 0 || d < distance)
                distance = d;
        }
        return distance;
    }

    /**
     * Event codes passed to onZoneStateChanged and stored as LocationState.status;
     * STATE_UNREGISTERED and ZONE_STATUS_REGISTERING share the value 1.
     */
    static final int STATE_ENTER_ZONE = 2;
    static final int STATE_EXIT_ZONE = 3;
    static final int STATE_UNREGISTERED = 1;

    static final int ZONE_STATUS_REGISTERING = 1;

    /**
     * Zone from the debounced location state, which can differ from currentZone set by events.
     */
    public int getCurrentZoneId() {
        return locationState != null && locationState.zone != null ? locationState.zone.id : 0;
    }

    public int getCheckInStatus() {
        return locationState.status;
    }

    public CheckInState getCheckInState() {
        return checkInState;
    }

    public long getQueueTimestamp() {
        return zoneQueues.getSummaryTimestamp();
    }

    public ZoneRegion getZoneById(int zoneId) {
        return zoneIndex.getById(zoneId);
    }

    public ZoneRegion findZoneAt(GeoPoint2 p) {
        return zoneIndex.findAt(p);
    }

    public int getZoneCount() {
        return zones.size();
    }

    /**
     * These copy methods add the cache's current entries to the caller's collection under the
     * cache's lock; the entries themselves are shared objects.
     */
    public void copyZoneStatuses(Map<Integer, Reservation> statuses) {
        zoneQueues.copyStatuses(statuses);
    }

    public ZoneApiTypes.SlotCounts getSlotCounts(int zoneId) {
        return slotCounts.get(zoneId);
    }

    public void copyQueueSummaries(ArrayList<ZoneStatus> summaries) {
        zoneQueues.copySummaries(summaries);
    }

    public long getZoneTimestamp(int zoneId) {
        return zoneQueues.getZoneTimestamp(zoneId);
    }

    public void copyZoneVehicles(int zoneId, ArrayList<ZoneQueueCache.VehicleEntry> vehicles) {
        zoneQueues.copyZoneVehicles(zoneId, vehicles);
    }

    /**
     * Appends to whatever the list already holds and sorts the whole list with ZoneComparator.
     */
    public void collectZonesSorted(List<ZoneRegion> sorted) {
        for (ZoneRegion z : zones) {
            sorted.add(z);
        }
        Collections.sort(sorted, new ZoneRegion.ZoneComparator());
    }

    public boolean hasPendingRequests() {
        return pendingRequests > 0;
    }

    /**
     * Zero or negative turns the feature off; hasDistanceLimit treats distance_limit the same way.
     */
    public boolean hasTimeToEnter() {
        return rules != null && rules.time_to_enter > 0;
    }

    public boolean hasDistanceLimit() {
        return rules != null && rules.distance_limit > 0;
    }

    @Override
    public void onLocationChanged(Location l) {
        // A fix in another zone records a miss and switches only after the grace period; a fix in
        // the same zone clears the misses. Before the first fix the location service has none.
        if (l != null && locationState.isLocationUsable(l)) {
            ZoneRegion at = zoneIndex.findAt(new GeoPoint2(l.getLongitude(), l.getLatitude()));

            int zoneId = at != null ? at.id : 0;

            if (zoneId != locationState.getZoneId()) {
                locationState.recordMiss();
                if (locationState.shouldUpdate(zoneId, l)) {
                    locationState = new LocationState(l, at);
                    refreshAndNotify();
                }
            } else {
                locationState.resetMisses();
            }
        }
        // Checking on each fix as well lets arrival end the countdown without waiting for the next
        // one-second tick.
        if (isCountingDown()) {
            onCountdownTick();
        }
    }

    @Override
    public void onGpsDisabled() {
    }
}
