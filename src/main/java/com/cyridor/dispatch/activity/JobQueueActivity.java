/*
 * Shows a driver one of four lists in a single ListView: the driver's open jobs, the vehicle queue
 * of the driver's current zone, the queue of another chosen zone, or a summary of all zones.
 * setMode swaps the adapter and click listener and starts the matching refresh. Zone data is
 * copied out of the check-in manager into adapters, and data older than a time limit triggers a
 * new request. Handler tasks repeat every 30 s and run only while the activity is resumed.
 * Listener callbacks and GPS movement trigger the same redraw methods, and each redraw does
 * nothing unless its mode is active.
 */
package com.cyridor.dispatch.activity;

import app.adapters.QueueAdapter;
import app.adapters.ZoneQueueSummaryAdapter;
import app.adapters.ZoneQueueVehicleAdapter;
import app.dispatch.ui.StatusBarView;
import app.geofence.ZoneRegion;
import app.jobs.JobController;
import app.jobs.JobManager;
import app.jobs.SessionManager;
import app.jobs.ZoneCheckInManager;
import app.jobs.ZoneQueueCache;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyridor.common.data.config.DriverAppConfig;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import zones.JobScheduler;
import zones.NearbySorter;

import model.ChatSettings;
import geo.GeoPoint;
import model.JobQueue;
import model.ZoneStatus;

import util.ErrorLog;

import gps.GpsSource;

import reservation.Reservation;

import dialogs.ConfirmDialog;

public class JobQueueActivity extends DriverAppActivity implements JobController.StateListener, ZoneCheckInManager.RefreshListener, JobManager.JobListener, ZoneCheckInManager.CheckInListener {
    ZoneQueueVehicleAdapter vehicleAdapter;
    ZoneQueueSummaryAdapter summaryAdapter;
    Button showButton;
    View refreshButton;
    Button zoneCheckinButton;
    ConfirmDialog confirmDialog;
    NearbySorter nearbySorter;
    StatusBarView statusBar;

    /**
     * Shared by every mode, and setMode replaces its adapter and listeners each time.
     */
    private ListView listView = null;

    private DriverApp app;

    QueueAdapter queueAdapter = null;
    private long jobId = 0;

    Handler handler = new Handler();

    /**
     * Holds one of the MODE_ constants. setMode falls back to MODE_JOBS when there is no session,
     * and onSaveInstanceState saves the value so onCreate can restore it.
     */
    int mode = 0;

    /**
     * Tracks changes to the driver's check-in so the next redraw can request fresh queue and
     * summary data.
     */
    ZoneViewState zoneState = new ZoneViewState();

    /**
     * Starts as defaults so the field is never null, even before onCreate replaces it with the
     * config value.
     */
    DriverAppConfig.ZoneSummaryFeature summaryFeature = new DriverAppConfig.ZoneSummaryFeature();
    /**
     * A TreeMap keyed by region id, so each zone has at most one row and the rows come out in
     * ascending id order. It is rebuilt on every refreshZones call.
     */
    TreeMap<Integer, ZoneQueueSummaryAdapter.ZoneEntry> zoneRows = new TreeMap<>();
    HashMap<Integer, Reservation> reservations = new HashMap<>();

    /**
     * Redraws the zone summary only after the driver moves more than 75 m. The distance is
     * measured from the fix of the last redraw, so slow moves add up: two 40 m steps in one
     * direction reach 80 m and trigger a redraw.
     */
    GpsSource.GpsListener gpsListener = new GpsSource.GpsListener() {
        final double maxDistance = 75;
        Location lastLocation = null;

        @Override
        public void onLocationChanged(Location location) {
            if (lastLocation == null || location.distanceTo(lastLocation) > maxDistance) {
                lastLocation = location;
                refreshZones();
            }
        }

        @Override
        public void onGpsDisabled() {

        }
    };

    /**
     * Adds an empty ZoneStatus for each zone id in zones that has no entry in zoneStatuses yet, so
     * nearby zones get a row even with no counts. Ids already present are not duplicated.
     */
    private void addMissingZones(List<ZoneStatus> zoneStatuses, Set<Integer> zones) {
        Set<Integer> currentZones = new HashSet<>();

        for (ZoneStatus status : zoneStatuses) {
            currentZones.add(status.zoneId);
        }

        for (int zoneId : zones) {
            if (!currentZones.contains(zoneId)) {
                ZoneStatus status = new ZoneStatus();
                status.zoneId = zoneId;
                zoneStatuses.add(status);
            }
        }
    }

    /**
     * The mode extra is read in onCreate. A saved instance state, when present, wins over it.
     */
    public static Intent createIntent(Activity packageContext, int mode) {
        Intent i = new Intent(packageContext, DriverApp.resolveClass(JobQueueActivity.class));
        i.putExtra(INTENT_EXTRA_STARTING_MODE, mode);
        return i;
    }

    private static final String INTENT_EXTRA_STARTING_MODE = "INTENT_EXTRA_STARTING_MODE";

    private Handler refreshHandler = new Handler();

    /**
     * Repaints the summary list once a second in every mode, so time-based values stay current.
     * onResume starts it and onPause removes it, and each run schedules the next one.
     */
    private Runnable adapterRefresh = new Runnable() {
        public void run() {
            summaryAdapter.notifyDataSetChanged();

            refreshHandler.postDelayed(adapterRefresh, 1000);
        }
    };

    /**
     * data is the Long boxed in onRejectChoice, and the cast relies on that.
     */
    ConfirmDialog.Callback rejectCallback = new ConfirmDialog.Callback() {
        @Override
        public void onConfirm(Object data) {
            app.getDriverManager().requestJobAction((Long) data);
        }
    };

    /**
     * Runs only in MODE_JOBS. It loads the shift's job queue into queueAdapter and shows the "no
     * jobs" layout when the queue is empty.
     */
    private void refreshJobs() {
        if (mode == 0) {
            JobQueue queue = app.getDriverManager().getShiftState();

            queueAdapter.setEntries(queue.entries);

            findViewById(R.id.jobqueue_nojobs_layout).setVisibility((queue.entries.size() == 0) ? View.VISIBLE : View.GONE);

            showButton.setText(getString(R.string.Show_c) + " " + getString(R.string.Open_Jobs));

            updateCheckinButton();
        }
    }

    /**
     * Zero means to follow the driver's current zone. A non-zero value is a zone the driver picked
     * from the summary.
     */
    int trackedZoneId = 0;

    /**
     * update sets both stale flags when the check-in zone or slot index changes. It copies the two
     * fields into its own lastState object rather than keeping the passed reference. The redraw
     * methods clear the flags after they send their requests.
     */
    static public class ZoneViewState {
        ZoneCheckInManager.CheckInState lastState = new ZoneCheckInManager.CheckInState();

        boolean queueStale = false;
        boolean summaryStale = false;

        public void update(ZoneCheckInManager.CheckInState state) {
            if (lastState.zoneId != state.zoneId || lastState.slotIndex != state.slotIndex) {
                queueStale = true;
                summaryStale = true;
                lastState.zoneId = state.zoneId;
                lastState.slotIndex = state.slotIndex;
            }
        }
    }

    /**
     * Rows built only from a reservation have null counts, so tapping them does nothing. Any other
     * row opens that zone's queue.
     */
    AdapterView.OnItemClickListener zoneClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ZoneStatus zone = summaryAdapter.getEntry(position).counts;

            if (zone != null) {
                trackedZoneId = zone.zoneId;
                setMode(JobQueueActivity.MODE_ZONE_QUEUE_OTHER);
            }
        }
    };

    /**
     * Asks for the tracked zone's queue when its cached timestamp is too old: 120000 ms in my-zone
     * mode, 30000 ms for another zone. For example, data 45 s old is requested again for another
     * zone but not for the driver's own zone.
     */
    private Runnable queueRefreshTask = new Runnable() {
        @Override
        public void run() {
            if (mode == MODE_MY_ZONE_QUEUE || mode == MODE_ZONE_QUEUE_OTHER) {
                int zoneId = trackedZoneId;

                if (zoneId == 0) {
                    zoneId = app.getZoneCheckInManager().getCurrentZoneId();
                }

                // With no zone id, the task does not reschedule itself. It still redraws, and the
                // next setMode call starts it again.
                if (zoneId != 0) {
                    long age = SessionManager.currentServerTime() - app.getZoneCheckInManager().getZoneTimestamp(zoneId);
                    long threshold = mode == MODE_MY_ZONE_QUEUE ? 2 * 60 * 1000 : 30000;

                    if (age > threshold) {
                        app.getZoneCheckInManager().requestZoneQueue(zoneId);
                    }

                    // Removing before posting keeps a single pending copy, even when setMode calls
                    // run() directly while a delayed run is already queued.
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 30000);
                }

                refreshZoneQueue();
            }
        }
    };

    /**
     * In summary mode it asks for history when no request is pending, and asks for the summary
     * when the cached one is older than 25 s. It then reschedules itself for 30 s later and
     * redraws.
     */
    private Runnable zoneRefreshTask = new Runnable() {

        @Override
        public void run() {
            if (mode == MODE_ZONE_SUMMARY) {
                if (!app.getZoneCheckInManager().hasPendingRequests()) {
                    app.getZoneCheckInManager().requestHistory();
                }

                long age = SessionManager.currentServerTime() - app.getZoneCheckInManager().getQueueTimestamp();
                // Because the 25 s cutoff is shorter than the 30 s cycle, a summary whose
                // timestamp has not been renewed since the last run is requested again on every
                // run.
                long check = 25 * 1000;

                if (age > check) {
                    app.getZoneCheckInManager().requestZoneSummary();
                }

                handler.removeCallbacks(this);
                handler.postDelayed(this, 30000);

                refreshZones();
            }
        }
    };

    /**
     * Builds the vehicle rows for the tracked zone, or for the current zone when none is tracked.
     * Rows are numbered from 1 in the order copyZoneVehicles gives them.
     */
    private void refreshZoneQueue() {
        if (mode == MODE_MY_ZONE_QUEUE || mode == MODE_ZONE_QUEUE_OTHER) {
            ArrayList<ZoneQueueCache.VehicleEntry> vehicleEntries = new ArrayList<>();

            int zoneId = trackedZoneId;

            if (zoneId == 0) {
                zoneId = app.getZoneCheckInManager().getCurrentZoneId();
            }

            app.getZoneCheckInManager().copyZoneVehicles(zoneId, vehicleEntries);

            ArrayList<ZoneQueueVehicleAdapter.VehicleEntry> result = new ArrayList<>();

            SessionManager sessionManager = app.getSessionManager();

            int id = 1;

            for (ZoneQueueCache.VehicleEntry vehicle : vehicleEntries) {
                ZoneQueueVehicleAdapter.VehicleEntry entry = new ZoneQueueVehicleAdapter.VehicleEntry(id, sessionManager.getVehicleInfo(vehicle.vehicleId), vehicle);
                result.add(entry);
                id += 1;
            }

            vehicleAdapter.update(result, sessionManager.getSessionState().highlight, app.getDriverManager().getAssignedJobs());

            // Shows the zone id on the button, for example "(12)" for zone 12.
            showButton.setText(getString(R.string.Show_c) + " " + getString((mode == MODE_MY_ZONE_QUEUE) ? R.string.My_Zone_Queue : R.string.Other_Zone_Queue) + " (" + zoneId + ")");

            updateCheckinButton();

            // A stale queue is requested again only when the view shows the driver's own zone,
            // because the request is always for the current zone.
            if (zoneState.queueStale) {
                if (mode == MODE_MY_ZONE_QUEUE || trackedZoneId == app.getZoneCheckInManager().getCurrentZoneId()) {
                    zoneState.queueStale = false;

                    app.getZoneCheckInManager().requestZoneQueue(app.getZoneCheckInManager().getCurrentZoneId());
                }
            }
        }
    }

    /**
     * The button is shown only with a session whose id is non-zero and a session state that has
     * zone check-in rules. Status 3 hides it, and status 2 changes the label to checkout with the
     * current zone id.
     */
    private void updateCheckinButton() {
        ChatSettings sessionDetails = app.getSessionManager().getSession();

        boolean hasSession = sessionDetails != null && sessionDetails.sessionId != 0;

        SessionManager.SessionState state = app.getSessionManager().getSessionState();

        int checkInStatus = app.getZoneCheckInManager().getCheckInStatus();

        boolean hasCheckinRules = state != null && state.zoneCheckin;

        if (checkInStatus == 3) {
            hasCheckinRules = false;
        }

        zoneCheckinButton.setVisibility((hasSession && hasCheckinRules) ? View.VISIBLE : View.GONE);

        if (checkInStatus == 2) {
            zoneCheckinButton.setText(getString(R.string.Zone_checkout) + " (" + app.getZoneCheckInManager().getCurrentZoneId() + ")");
        } else {
            zoneCheckinButton.setText(getString(R.string.Zone_checkin));
        }
    }

    /**
     * Rebuilds the summary rows. A zone gets a row when it has queued or pending work, is nearby,
     * is in debug mode, or has any positive slot count. Zones that only have a reservation are
     * then added.
     */
    private void refreshZones() {
        if (mode == MODE_ZONE_SUMMARY) {
            ArrayList<ZoneStatus> summaries = new ArrayList<>();

            ZoneCheckInManager zoneManager = app.getZoneCheckInManager();

            zoneRows.clear();
            reservations.clear();

            zoneManager.copyQueueSummaries(summaries);
            zoneManager.copyZoneStatuses(reservations);

            Set<Integer> nearby = new HashSet<>();

            // If getting the location or sorting fails, the error is logged and nearby stays
            // empty. Only zones with counts are then listed.
            if (summaryFeature.sort_nearby) {
                try {
                    Location location = app.getLocationTracker().getLastLocation();

                    // Longitude is passed first and latitude second, in the argument order given
                    // here.
                    nearbySorter.setLocation(new GeoPoint(location.getLongitude(), location.getLatitude()));

                    if (summaryFeature.show_nearby) {
                        nearby = nearbySorter.nearbyZoneIds();

                        addMissingZones(summaries, nearby);
                    }
                } catch (Exception x) {
                    ErrorLog.error("Failed to sort zone nearby zones", x);

                    x.printStackTrace();
                }
            }


            // Example: a zone with queued 0 and pending 0 that is not nearby, with slot counts {a:
            // 0, b: 2}, still gets a row because of the b count.
            for (ZoneStatus zone : summaries) {
                boolean hasValues = zone.queued > 0 || zone.pending > 0 || nearby.contains(zone.zoneId);

                if (!hasValues && summaryFeature.show_debug) {
                    hasValues = true;
                }

                // Also show the zone if any of its slot counts is positive
                if (!hasValues) {
                    HashMap<String, Integer> counts = zoneManager.getSlotCounts(zone.zoneId);

                    if (counts != null) {
                        for (int size : counts.values()) {
                            if (hasValues || size > 0) {
                                hasValues = true;
                            }
                        }
                    }
                }

                if (hasValues) {
                    ZoneRegion region = zoneManager.getZoneById(zone.zoneId);

                    // Zones that getZoneById does not know are skipped, even when they have
                    // counts.
                    if (region != null) {
                        zoneRows.put(region.id, new ZoneQueueSummaryAdapter.ZoneEntry(region, zone, null, zoneManager.getSlotCounts(region.id)));
                    }
                }
            }

            // A reservation is attached to the zone's existing row. If the zone has no row, a new
            // row is made with null counts, which is why zoneClickListener checks for null.
            for (Reservation reservation : reservations.values()) {
                ZoneQueueSummaryAdapter.ZoneEntry zone = zoneRows.get(reservation.zoneId());

                if (zone == null) {
                    ZoneRegion region = zoneManager.getZoneById(reservation.zoneId());

                    if (region != null) {
                        zoneRows.put(region.id, new ZoneQueueSummaryAdapter.ZoneEntry(region, null, reservation, zoneManager.getSlotCounts(region.id)));
                    }
                } else {
                    zone.reservation = reservation;
                }
            }

            ArrayList<ZoneQueueSummaryAdapter.ZoneEntry> entries = new ArrayList<>(zoneRows.values());

            summaryAdapter.refresh(entries);

            showButton.setText(getString(R.string.Show_c) + " " + getString(R.string.Zones));

            updateCheckinButton();

            // The stale flag is cleared before the request, so one check-in change causes only one
            // summary request.
            if (zoneState.summaryStale) {
                zoneState.summaryStale = false;

                app.getZoneCheckInManager().requestZoneSummary();
            }
        }
    }

    /**
     * Used when nearby sorting is off. It orders rows by their regions and gives every slot the
     * label "-".
     */
    ZoneQueueSummaryAdapter.ZoneComparator zoneComparator = new ZoneQueueSummaryAdapter.ZoneComparator() {
        ZoneRegion.ZoneComparator regionComparator = new ZoneRegion.ZoneComparator();

        @Override
        public int compare(ZoneQueueSummaryAdapter.ZoneEntry lhs, ZoneQueueSummaryAdapter.ZoneEntry rhs) {
            return regionComparator.compare(lhs.zone, rhs.zone);
        }

        @Override
        public String slotLabel(int index) {
            return "-";
        }
    };

    /**
     * These values are saved in the instance state and used as intent extras, so changing them
     * changes the meaning of stored values.
     */
    private static final int MODE_JOBS = 0;
    private static final int MODE_MY_ZONE_QUEUE = 10;
    private static final int MODE_ZONE_QUEUE_OTHER = 11;
    private static final int MODE_ZONE_SUMMARY = 15;

    /**
     * Clears the previous mode's listeners and empty-state view, then wires the adapter for the
     * new mode and runs its refresh once. The timed tasks then continue on their own.
     */
    private void setMode(int mode) {
        findViewById(R.id.jobqueue_nojobs_layout).setVisibility(View.GONE);

        listView.setOnItemClickListener(null);
        listView.setOnItemLongClickListener(null);

        ChatSettings sd = app.getSessionManager().getSession();

        boolean logged_in = (sd != null && sd.sessionId != 0);

        // Without a non-zero session id, every mode request turns into MODE_JOBS, and the mode
        // button is hidden.
        this.mode = (logged_in) ? mode : MODE_JOBS;

        showButton.setVisibility((logged_in) ? View.VISIBLE : View.GONE);
        refreshButton.setVisibility(View.GONE);

        switch (this.mode) {
            case MODE_JOBS:
                listView.setAdapter(queueAdapter);
                listView.setOnItemClickListener(jobClickListener);

                refreshJobs();
                break;

            // There is no break here on purpose: my-zone mode clears the tracked zone, then shares
            // the other-zone setup below.
            case MODE_MY_ZONE_QUEUE:
                trackedZoneId = 0;

            case MODE_ZONE_QUEUE_OTHER:
                refreshButton.setVisibility(View.VISIBLE);

                listView.setAdapter(vehicleAdapter);

                queueRefreshTask.run();
                break;

            case MODE_ZONE_SUMMARY:
                refreshButton.setVisibility(View.VISIBLE);

                listView.setAdapter(summaryAdapter);
                listView.setOnItemClickListener(zoneClickListener);

                zoneRefreshTask.run();
                break;
        }
    }

    /**
     * Clears the cached queues, asks for the summary and the tracked or current zone's queue, and
     * then redraws. Only the redraw for the active mode has any effect.
     */
    public void fullRefresh() {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        firebaseAnalytics.logEvent("FullZoneRefresh", null);

        app.getZoneCheckInManager().resetQueues();

        app.getZoneCheckInManager().requestZoneSummary();

        int zoneId = trackedZoneId;

        if (zoneId == 0) {
            zoneId = app.getZoneCheckInManager().getCurrentZoneId();
        }

        app.getZoneCheckInManager().requestZoneQueue(zoneId);

        refreshZoneQueue();
        refreshZones();
    }

    /**
     * Opens the job details screen, passing the tapped job's id under the "jobid" key.
     */
    AdapterView.OnItemClickListener jobClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            JobQueue.JobEntry entry = queueAdapter.getJobEntry(position);

            if (entry != null) {
                Intent intent = new Intent(app, DriverApp.resolveClass(MyJobInfoActivity.class));

                Bundle bundle = new Bundle();

                bundle.putLong("jobid", entry.jobId);

                intent.putExtras(bundle);

                startActivity(intent);
            }
        }
    };

    /**
     * Item 0 of the dialog with id 1 asks for confirmation before calling rejectCallback. Any
     * other item closes with no action.
     */
    public void onRejectChoice(int index) {
        switch (index) {
            case 0: // Reject
                confirmDialog.show(R.string.Reject_job, R.string.Are_you_sure_q, R.string.Yes, R.string.No, rejectCallback, new Long(jobId));
                break;
            default: // Do nothing
                break;
        }
    }

    /**
     * Posting to handler, which is created with the activity, moves the button update onto the UI
     * thread whatever thread sends the event.
     */
    @Override
    public void onCheckInEvent(ZoneCheckInManager.CheckInEvent event) {
        // Only the button state is refreshed; the event itself is not used

        handler.post(new Runnable() {
            @Override
            public void run() {
                updateCheckinButton();
            }
        });
    }

    @Override
    public void onJobsChanged(int jobid) {
        refreshJobs();
    }

    /**
     * Order matters here: the config is loaded before NearbySorter uses nearby_distance, the
     * sorter exists before the summary adapter uses it, and the layout is set before any
     * findViewById call.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app = (DriverApp) getApplicationContext();

        // If any part of the config chain fails, the summary feature keeps its defaults.
        try {
            summaryFeature = app.getSessionManager().getDriverAppConfig().features.zone_summary;
        } catch (Exception ex) {
            // Ignored
        }

        if (summaryFeature == null) { summaryFeature = new DriverAppConfig.ZoneSummaryFeature(); }

        confirmDialog = new ConfirmDialog(this);

        setContentView(R.layout.activity_job_queue);

        queueAdapter = new QueueAdapter(this, app.getDispatchManager());

        vehicleAdapter = new ZoneQueueVehicleAdapter(this);

        SessionManager.SessionState state0 = app.getSessionManager().getSessionState();

        nearbySorter = new NearbySorter(app.getZoneCheckInManager(), summaryFeature.nearby_distance);

        // Lookahead seconds become milliseconds: 90 s gives 90000L, and 0L when lookahead is off.
        // The sorter replaces the region comparator when sorting nearby zones is on.
        summaryAdapter = new ZoneQueueSummaryAdapter(this, (state0.hasLookahead) ? (state0.lookaheadSeconds * 1000L) : 0L, state0.showTotals, (summaryFeature.sort_nearby) ? nearbySorter : zoneComparator, state0.zoneHistory, summaryFeature.hide_children, summaryFeature.show_debug);

        JobScheduler jobScheduler = new JobScheduler(app.getSessionManager().getDriverInfo(), app.getDriverManager().getJobs());

        summaryAdapter.setScheduler(jobScheduler);

        listView = (ListView) findViewById(R.id.jobqueue_listview);

        refreshButton = findViewById(R.id.jq_refresh_btn);
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fullRefresh();
            }
        });
        showButton = (Button) findViewById(R.id.jq_show_btn);
        showButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(2);
            }
        });
        zoneCheckinButton = (Button) findViewById(R.id.jq_zone_queue_checkin_button);
        zoneCheckinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent zoneSelectIntent = new Intent(JobQueueActivity.this, DriverApp.resolveClass(ZoneSelectActivity.class));

                zoneSelectIntent.putExtra("check_in_rules", true);

                // When already checked in, the button changes the zone state directly and updates
                // its own label. Otherwise it opens zone selection with check-in rules turned on.
                if (app.getZoneCheckInManager().isCheckedIn()) {
                    app.getZoneCheckInManager().onZoneStateChanged(0, 1);

                    updateCheckinButton();
                } else {
                    startActivity(zoneSelectIntent);
                }
            }
        });

        int select_mode = getIntent().getIntExtra(INTENT_EXTRA_STARTING_MODE, -1);

        // -1 means the intent had no mode extra, so the mode keeps its default of MODE_JOBS.
        if (select_mode != -1) { mode = select_mode; }

        if (state != null) {
            mode = state.getInt("mMode", mode);
            trackedZoneId = state.getInt("mTrackedZoneId", trackedZoneId);
        }

        // onResume calls setMode again straight after this, which also restarts the tasks that
        // onPause removed.
        setMode(mode);

        statusBar = new StatusBarView(app, this, (LinearLayout) findViewById(R.id.statusbar_holder));

        // Registered for the activity's whole life, unlike the other listeners, and removed in
        // onDestroy.
        app.getLocationService().addListener(gpsListener);
    }

    @Override
    public void onDestroy() {
        app.getLocationService().removeListener(gpsListener);

        confirmDialog.dismiss();

        super.onDestroy();
    }

    /**
     * Stops all repeating tasks and removes every listener added in onResume, so no callback
     * redraws a paused screen.
     */
    @Override
    public void onPause() {
        refreshHandler.removeCallbacks(adapterRefresh);
        handler.removeCallbacks(zoneRefreshTask);
        handler.removeCallbacks(queueRefreshTask);

        app.getDriverManager().removeListener(this);
        app.getZoneCheckInManager().removeRefreshListener(this);

        app.getDispatchManager().removeListener(this);
        app.getZoneCheckInManager().removeListener(this);

        app.getSipBackend().removeStatusListener(statusBar);
        statusBar.pause();

        super.onPause();
    }

    /**
     * Adds the listeners before setMode, so updates that arrive during the first refresh are not
     * missed.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshHandler.postDelayed(adapterRefresh, 1000);

        app.getDriverManager().addListener(this);

        app.getDispatchManager().addListener(this);
        app.getZoneCheckInManager().addRefreshListener(this);
        app.getZoneCheckInManager().addListener(this);

        app.getSipBackend().addStatusListener(statusBar);

        setMode(mode);

        statusBar.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Uses the keys that onCreate reads to restore the mode and tracked zone.
        state.putInt("mMode", mode);
        state.putInt("mTrackedZoneId", trackedZoneId);
    }

    /**
     * Updates the check-in change flags before redrawing, so a zone or slot change leads to new
     * requests in the same pass.
     */
    @Override
    public void onRefresh() {
        ZoneCheckInManager zoneManager = app.getZoneCheckInManager();

        zoneState.update(zoneManager.getCheckInState());

        refreshZoneQueue();
        refreshZones();

        statusBar.refresh();
    }

    @Override
    public void onUpdate(int i, Object data) {
        // Only update code 1 reloads the job list. Other codes are ignored.
        if (i == 1) {
            refreshJobs();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.jobqueue_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item runs a full refresh, and the call still goes to super as well.
        if (item.getItemId() == R.id.menu_jobqueue_refresh) {
            fullRefresh();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Id 1 builds the reject-or-ignore choice, and id 2 builds the mode picker that the show
     * button opens.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        Resources res = getResources();

        switch (id) {
            case 1:
                CharSequence data0[] = new CharSequence[]{res.getString(R.string.Reject_job), res.getString(R.string.Do_nothing)};

                AlertDialog.Builder builder0 = new AlertDialog.Builder(this);

                builder0.setTitle(R.string.Choose);
                builder0.setItems(data0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        JobQueueActivity.this.onRejectChoice(item);
                    }
                });
                builder0.setCancelable(true);

                dialog = builder0.create();
                break;

            case 2:
                CharSequence data1[] = new CharSequence[]{res.getString(R.string.Open_Jobs), res.getString(R.string.My_Zone_Queue), res.getString(R.string.Zones)};

                // Positions must match data1: the position of the tapped label picks the mode at
                // the same position.
                final int data1_modes[] = new int[]{MODE_JOBS, MODE_MY_ZONE_QUEUE, MODE_ZONE_SUMMARY};
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

                builder1.setTitle(R.string.Show_c);
                builder1.setItems(data1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        JobQueueActivity.this.setMode(data1_modes[item]);
                    }
                });
                builder1.setCancelable(true);

                dialog = builder1.create();
                break;
        }

        return dialog;
    }
}
