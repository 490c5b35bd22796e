/*
 * Drives the job control buttons in a given view: it shows, hides and colours the callout, wait,
 * pob, split pob/clear, deliver and cancel buttons from the current job's stage, timestamps,
 * proximity rules and session flags, and turns clicks into status changes, job completion,
 * availability changes or a cancel dialog. Job and GPS callbacks call refreshButtonStates, which
 * recomputes the shared clearingAllowed and cancelAllowed flags that click handlers later read.
 * While the job cannot be closed, a handler reruns the refresh every 15 seconds until
 * stopCloseUpdater cancels it. The constructor binds the views before wiring any clicks.
 */
package com.cyridor.driver.app.job;

import app.jobs.JobController;
import app.jobs.JobManager;
import app.jobs.SessionManager;

import android.app.Activity;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import jobsource.JobSource;

import com.cyridor.common.data.config.DriverAppConfig;
import com.cyridor.common.data.config.menu.JobButton;
import com.cyridor.common.data.config.menu.JobButton.JobControl;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;

import java.util.HashMap;

import model.Job;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rentenex.AbstractQuanetro;
import rentenex.InAppQuanetro;

import gps.CurrentPosition;
import gps.GpsSource;

public class JobControlsHelper implements GpsSource.GpsListener, JobController.StateListener, JobManager.JobListener {

    private static final Logger log = LoggerFactory.getLogger("JobControls");

    /**
     * The seven buttons are injected by ButterKnife.bind in the constructor, so the view passed
     * there must contain all of their ids.
     */
    @BindView(R.id.callout_button)
    Button calloutButton;

    @BindView(R.id.wait_button)
    Button waitButton;

    @BindView(R.id.pob_button)
    Button pobButton;

    /**
     * Left half of the split layout; with clearButton as the right half, it replaces pobButton in
     * stage 3 when the driver is busy or clearing is allowed.
     */
    @BindView(R.id.pob_split_button)
    Button pobSplitButton;

    @BindView(R.id.clear_button)
    Button clearButton;

    @BindView(R.id.delivered_button)
    Button deliveredButton;

    @BindView(R.id.canceljob_button)
    Button cancelJobButton;

    private DriverApp app;
    private View container;
    private DriverAppActivity activity;
    private JobProvider jobProvider;

    /**
     * Holds the last known coordinates, copied in refreshButtonStates; every proximity check in
     * the click handlers reads this point, not a fresh fix.
     */
    private CurrentPosition currentPosition;
    /**
     * Distance from the current point to the job's dropoff, or 0 when the dropoff is invalid; set
     * only when a location and job details exist.
     */
    private float distance;
    /**
     * Created on the constructing thread; the posted refreshes and the delayed close updater run
     * on that thread's looper.
     */
    private Handler handler;

    private ControlFilter controlFilter;
    /**
     * Set by refreshButtonStates and read by the cancel click; it stays false until the first
     * refresh, so cancel does nothing before then.
     */
    private boolean cancelAllowed = false;
    /**
     * Recomputed only when a last location and job details exist; otherwise it keeps its previous
     * value, starting as false.
     */
    private boolean clearingAllowed;

    JobProximityChecker proximityChecker;
    /**
     * Server time of the last completed refresh, recorded for reportJobTimes.
     */
    private long lastUpdateMs = 0;
    /**
     * cancelAllowed as of the last refresh; reportJobTimes collects data only when this is false.
     */
    private boolean lastCancelAllowed = false;
    /**
     * When false, isControlAllowed lets every control pass and only proximity rules apply.
     */
    boolean strictStates = false;

    /**
     * Reruns the refresh; refreshButtonStates schedules this again while the job still cannot
     * close, giving a 15 second loop. Catching Throwable keeps a failure in a delayed run logged
     * instead of thrown on the handler thread.
     */
    Runnable closeJobUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                refreshButtonStates();
                if (jobProvider.getJob() != null) {
                    log.info("closeJobUpdater was run");
                } else {
                    log.info("couldn't refresh can close, job is null");
                }
            } catch (Throwable t) {
                log.error("Couldn't refresh can close job", t);
            }
        }
    };

    public JobControlsHelper(DriverAppActivity activity, DriverApp app, View v, JobProvider jobProvider, ControlFilter controlFilter) {
        // The handler and position exist before the views are bound and before setupButtons wires
        // clicks that use them.
        this.handler = new Handler();
        this.currentPosition = new CurrentPosition();
        this.distance = 0;

        ButterKnife.bind(this, v);

        this.container = v;
        this.activity = activity;
        this.app = app;
        this.jobProvider = jobProvider;
        this.controlFilter = controlFilter;

        DriverAppConfig r = app.getSessionManager().getDriverAppConfig();
        // Clearing uses the session's clrDist. Deliver uses 200 in a restricted session, so
        // delivery needs a distance under 200 from the dropoff; otherwise -1 turns the deliver
        // limit off. Config proximity entries can replace either rule.
        this.proximityChecker = JobProximityChecker.create(r,
                app.getSessionManager().getSessionState().clrDist,
                app.getSessionManager().getSessionState().isRestricted()
                        ? 200.0 : -1);

        // A missing toggle counts as disabled.
        DriverAppConfig.FeatureToggle states = r.features.toggles.get(DriverAppConfig.AppFeature.STRICT_STATES);
        this.strictStates = states != null && states.enabled;

        setupButtons();
    }

    /**
     * Collects arrival, pickup, queue refresh, server time and last refresh values only when
     * cancel was refused at the last refresh. Each value sits in its own try, so a failing lookup,
     * such as missing times, skips just that entry.
     */
    private void reportJobTimes(Job job) {
        if (!lastCancelAllowed) {
            HashMap<String, String> data = new HashMap<>();
            try {
                data.put("A Time Arrived", Long.toString(job.times.arrived));
                data.put("A Time Picked Up", Long.toString(job.times.pickedUp));
            } catch (Throwable e) {
                /* no-op */
            }
            try {
                data.put("A Job Queue Timestamp", Long.toString(app.getDriverManager().getLastRefreshTs()));
            } catch (Throwable e) {
                /* no-op */
            }

            try {
                data.put("A Server Time Ms", Long.toString(SessionManager.currentServerTime()));
            } catch (Throwable e) {
                /* no-op */
            }

            try {
                data.put("A Last Update Ms", Long.toString(lastUpdateMs));
            } catch (Throwable e) {
                /* no-op */
            }
        }

    }

    /**
     * In strict mode pob needs stage 2 or an arrival time, and clearing or deliver needs stage 3
     * or a pickup time. Example: stage 1 with arrived 0 blocks pob, but stage 1 with an arrival
     * time set allows it.
     */
    private boolean isControlAllowed(Job job, JobButton.JobControl control) {
        if (!strictStates) return true;

        switch (control) {
            case pob:
                // strict mode: disallow pob if not in arrived stage
                if (job.state.stage < 2 && job.times.arrived == 0) return false;
                break;

            case clearing:
            case deliver:
                // strict mode: allow deliver if picked up
                if (job.state.stage < 3 && job.times.pickedUp == 0) return false;
                break;

            default:
                // all other controls are allowed
                break;
        }

        // all checks passed
        return true;
    }

    /**
     * Runs after clearingAllowed is recomputed: a busy driver on a job outside the clearing zone
     * has availability set to false for that job.
     */
    private void syncJobState() {
        Job job = jobProvider.getJob();
        if (job != null && !clearingAllowed && app.getDriverManager().isBusy()) {
            // clearing is no longer allowed while busy - reset availability
            app.getDriverManager().setAvailability(job.id, false);
        }
    }

    /**
     * Callout, wait and pob send statuses 1, 2 and 3; both pob buttons send 3 through the same
     * control rules.
     */
    private void setupButtons() {

        setupButton(calloutButton, 1, JobControl.callout);
        setupButton(waitButton, 2, JobControl.wait);
        setupButton(pobButton, 3, JobControl.pob);
        setupButton(pobSplitButton, 3, JobControl.pob);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Job job = jobProvider.getJob();
                if (job != null) {
                    // The override applies only in stage 3 with clearing allowed, and passes the
                    // inverse of the current busy flag to setAvailability. Otherwise the click
                    // sends status 3 as a manual change.
                    if (clearingAllowed && job.state.stage == 3) {
                        // -- clearing override scenario: only allow, when current status is POB
                        app.getDriverManager().setAvailability(job.id, !app.getDriverManager().isBusy());
                    } else {
                        // -- regular mode - perform normal clear
                        app.getDriverManager().changeJobStatus(job.id, 3, JobController.ChangeSource.MANUAL);
                    }
                }
            }
        });

        deliveredButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliverJob();
            }
        });

        cancelJobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Job job = jobProvider.getJob();
                if (job != null) {
                    // Times are reported before the permission check, so a refused cancel still
                    // runs reportJobTimes.
                    reportJobTimes(job);
                    if (!cancelAllowed) return;

                    app.getDriverManager().showCancelDialog(activity, job.id);
                }
            }
        });
    }

    /**
     * Delivery runs the strict-state check, then the proximity check against the stored position,
     * with a toast on failure, then announces the trip end for an in-app meter and completes the
     * job. A JobException is printed and the buttons are refreshed so they match the unchanged
     * state.
     */
    private void deliverJob() {
        Job job = jobProvider.getJob();
        if (job != null) {

            JobButton.JobControl action = JobButton.JobControl.deliver;

            if (!isControlAllowed(job, action)) return;
            if (!proximityChecker.check(action, job, currentPosition.getPoint())) {
                Activity context = activity;
                Toast.makeText(context, context.getString(R.string.too_far_from_delivery), Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                JobSource callStateHolder = app.getJobSource();

                AbstractQuanetro quanetro = callStateHolder == null ? null : callStateHolder.getQuanetro();

                // The trip end is announced only for the in-app quanetro. A null holder or any
                // other meter skips it.
                if (quanetro instanceof InAppQuanetro) {
                    ((InAppQuanetro) quanetro).announceTripEnd();
                }

                app.getDriverManager().completeJob(activity, job.id, false);
            } catch (JobController.JobException e) {
                e.printStackTrace();
                refreshButtonStates();
            }
        }
    }

    /**
     * Clicks read the job at click time and re-run the strict and proximity checks, so a grey
     * button is still checked. In a restricted session only the status is sent through the status
     * manager, and the job status is not changed.
     */
    public void setupButton(final Button button, final int newStatus, final JobButton.JobControl control) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Job job = jobProvider.getJob();

                if (job != null) {
                    if (!isControlAllowed(job, control)) return;
                    if (!proximityChecker.check(control, job, currentPosition.getPoint())) {
                        Toast.makeText(activity, activity.getString(R.string.too_far_away), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (JobControlsHelper.this.app.getSessionManager().getSessionState().isRestricted()) {
                        // -- only the status update is sent
                        JobControlsHelper.this.app.getStatusManager().sendStatus(newStatus);
                        return;
                    } else {
                        app.getDriverManager().changeJobStatus(job.id, newStatus, JobController.ChangeSource.MANUAL);
                    }
                }
            }
        });
    }

    /**
     * Posting moves the refresh onto the handler's thread; only reason 1 refreshes, and other
     * reasons are ignored.
     */
    @Override
    public void onJobsChanged(final int reason) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (reason == 1) {
                    refreshButtonStates();
                }
            }
        });
    }

    /**
     * No action; the buttons keep their last state.
     */
    @Override
    public void onGpsDisabled() {

    }

    /**
     * Unlike the job callbacks, this refreshes directly on the calling thread.
     */
    @Override
    public void onLocationChanged(Location location) {
        refreshButtonStates();
    }

    public void refreshButtonStates() {

        // Every button starts visible; later steps hide buttons by stage and by the control
        // filter.
        calloutButton.setVisibility(View.VISIBLE);
        waitButton.setVisibility(View.VISIBLE);
        pobButton.setVisibility(View.VISIBLE);
        pobSplitButton.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.VISIBLE);
        deliveredButton.setVisibility(View.VISIBLE);
        cancelJobButton.setVisibility(View.VISIBLE);

        // With no last location, position, distance and clearingAllowed keep their previous
        // values.
        Location current = app.getLocationService().getLastLocation();

        if (current != null) {
            currentPosition.getPoint().lat = current.getLatitude();
            currentPosition.getPoint().lon = current.getLongitude();

            // update distance
            Job job = jobProvider.getJob();
            if (job != null && job.details != null) {
                distance = job.details.to.isValid() ? (float) currentPosition.distanceTo(job.details.to) : 0;

                JobButton.JobControl action = JobButton.JobControl.clearing;
                // Clearing needs both the strict-state rule and the clearing proximity rule.
                clearingAllowed = isControlAllowed(job, action) && proximityChecker.check(action, job, currentPosition.getPoint());

                syncJobState();
            }
        }

        // The job is read again here; with no job the whole container is hidden and no button is
        // styled.
        Job job = jobProvider.getJob();
        if (job == null) {
            container.setVisibility(View.GONE);
            return;
        }

        // An inactive job hides the container, but states are still computed and the close updater
        // can still be scheduled.
        container.setVisibility(job.isActive() ? View.VISIBLE : View.GONE);

        // sync availability with the clearing state
        syncJobState();

        int stage = job.state.stage;
        boolean waitAllowed = isControlAllowed(job, JobControl.wait) && proximityChecker.check(JobControl.wait, job, currentPosition.getPoint());
        boolean pobAllowed = isControlAllowed(job, JobControl.pob) && proximityChecker.check(JobControl.pob, job, currentPosition.getPoint());

        // canClose gates both deliver and cancel, and when false it also starts the retry loop
        // below.
        boolean canClose = app.getDriverManager().canCloseJob(job.id, false);
        boolean deliverAllowed = isControlAllowed(job, JobControl.deliver) && canClose && proximityChecker.check(JobControl.deliver, job, currentPosition.getPoint());
        boolean busy = app.getDriverManager().isBusy();

        cancelAllowed = canClose && proximityChecker.check(JobControl.cancel, job, currentPosition.getPoint());
        if (app.getSessionManager().getSessionState().hasFlag(8192)) {
            // with this flag no cancel once stage 3 is reached or a pickup time is set
            if (stage >= 3 || job.times.pickedUp != 0) {
                cancelAllowed = false;
            }
        }

        // Background colour only marks whether an action is allowed: callout is always blue, while
        // wait, pob, deliver and cancel turn grey when refused.
        calloutButton.setBackgroundResource(R.drawable.button_rounded_blue);

        waitButton.setBackgroundResource(waitAllowed ? R.drawable.button_rounded_blue : R.drawable.button_rounded_grey);
        pobButton.setBackgroundResource(pobAllowed ? R.drawable.button_rounded_blue : R.drawable.button_rounded_grey);

        pobSplitButton.setBackgroundResource(R.drawable.button_rounded_blue_left);
        clearButton.setBackgroundResource(R.drawable.button_rounded_blue_right);

        deliveredButton.setBackgroundResource(deliverAllowed ? R.drawable.button_rounded_blue : R.drawable.button_rounded_grey);
        cancelJobButton.setBackgroundResource(cancelAllowed ? R.drawable.button_rounded_blue : R.drawable.button_rounded_grey);

        Resources res = activity.getResources();
        int wc = res.getColor(R.color.white);

        calloutButton.setTextColor(wc);
        waitButton.setTextColor(wc);
        pobButton.setTextColor(wc);
        pobSplitButton.setTextColor(wc);
        clearButton.setTextColor(wc);
        deliveredButton.setTextColor(wc);
        cancelJobButton.setTextColor(wc);

        // Default layout is a single pob button with the split pair hidden; stage 3 may swap them
        // below.
        pobButton.setVisibility(View.VISIBLE);
        pobSplitButton.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);

        int bc = res.getColor(R.color.black);

        // The button for the current stage is shown white with black text; a stage other than 1 to
        // 3 highlights nothing.
        switch (stage) {
            case 1:
                calloutButton.setBackgroundResource(R.drawable.button_rounded_white);
                calloutButton.setTextColor(bc);
                break;

            case 2:
                waitButton.setBackgroundResource(R.drawable.button_rounded_white);
                waitButton.setTextColor(bc);
                break;
            case 3:
                pobButton.setBackgroundResource(R.drawable.button_rounded_white);
                pobButton.setTextColor(bc);

                // Busy takes precedence: the clear half is red when busy and yellow only when not
                // busy but clearing is allowed.
                if (busy || clearingAllowed) {
                    pobSplitButton.setBackgroundResource(R.drawable.button_rounded_white_left);
                    pobSplitButton.setTextColor(bc);

                    pobButton.setVisibility(View.GONE);
                    pobSplitButton.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(View.VISIBLE);

                    if (busy) {
                        clearButton.setBackgroundResource(R.drawable.button_rounded_red_right_old);
                        clearButton.setTextColor(bc);
                    } else if (clearingAllowed) {
                        clearButton.setBackgroundResource(R.drawable.button_rounded_yellow_right_old);
                        clearButton.setTextColor(bc);
                    }
                }
                break;
        }

        if (!canClose) {
            // Removing first keeps at most one pending update, so repeated refreshes do not stack
            // timers.
            handler.removeCallbacks(closeJobUpdater);
            handler.postDelayed(closeJobUpdater, 15000);
        }

        // Saved for reportJobTimes, which reads the values from this refresh when cancel is
        // pressed later.
        lastCancelAllowed = cancelAllowed;
        lastUpdateMs = SessionManager.currentServerTime();

        // filter controls, if needed
        if (controlFilter != null) {
            JobControl[] controls = JobControl.values();
            for (JobControl control : controls) {
                if (!controlFilter.allows(control, job)) {
                    switch (control) {
                        case pob: // and pob_split
                            pobButton.setVisibility(View.GONE);
                            pobSplitButton.setVisibility(View.GONE);
                            break;
                        case clearing:
                            clearButton.setVisibility(View.GONE);
                            break;
                        case deliver:
                            deliveredButton.setVisibility(View.GONE);
                            break;
                        case callout:
                            calloutButton.setVisibility(View.GONE);
                            break;
                        case wait:
                            waitButton.setVisibility(View.GONE);
                            break;
                        case cancel:
                            cancelJobButton.setVisibility(View.GONE);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Cancels a pending close-check refresh; any later refresh with canClose false schedules it
     * again.
     */
    public void stopCloseUpdater() {
        handler.removeCallbacks(closeJobUpdater);
    }

    @Override
    public void onUpdate(final int reason, Object data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (reason == 1) {
                    refreshButtonStates();
                }
            }
        });
    }

    /**
     * Supplies the current job; it may return null, and each handler asks for it again at click
     * time.
     */
    public interface JobProvider {
        Job getJob();
    }

    /**
     * Optional; when it is null no control is hidden by filtering.
     */
    public interface ControlFilter {
        // false hides the control for the job
        boolean allows(JobControl control, Job job);
    }
}
