package countdown;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import app.jobs.JobController;
import app.jobs.JobManager;
import app.jobs.SessionManager;

import com.cyridor.common.driver.JobAutoStates;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.autostate.activity.AutoStateCountdownActivity;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import geo.GeoPoint;
import gps.GpsSource;
import jobauto.BubbleRule;
import jobauto.DwellRule;
import jobauto.JobAutoRule;
import jobauto.StopRule;
import model.Job;

/**
 * Automatic job states: for the active job it keeps the auto-state rules the session configures
 * ("wait": at the pickup, "pob": leaving the pickup, "clearing": at the drop-off) and tries them on
 * each location with the job's state as the reason. A rule that fires changes the job's state, at
 * once or after its countdown, which the driver can cancel or cut short.
 */
public class CountdownController implements GpsSource.GpsListener {
    public static final Logger LOG = LoggerFactory.getLogger(CountdownController.class);

    public interface CountdownListener {
        enum CountdownEvent { REFRESHED_COUNTDOWN, FINISHED_COUNTDOWN, CANCELLED_COUNTDOWN }

        void onCountdownEvent(CountdownEvent event, Object item);
    }

    public enum CountdownAction { CANCEL, FINISH }

    private final DriverApp app;
    private final SessionManager session;
    private final JobController jobs;
    private final GpsSource gps;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<CountdownListener> listeners = new CopyOnWriteArrayList<>();
    private final ArrayList<JobAutoRule> rules = new ArrayList<>();
    private long ruleJobId = -1;
    private JobAutoRule pending;
    private long pendingJobId;

    private final Runnable countdownEnd = new Runnable() {
        @Override
        public void run() {
            sendAction(CountdownAction.FINISH);
        }
    };

    /** Redraws the countdown screen each second while a countdown runs. */
    private final Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            if (pending != null) {
                CountdownController.this.notify(CountdownListener.CountdownEvent.REFRESHED_COUNTDOWN, pending);
                handler.postDelayed(this, 1000);
            }
        }
    };

    public CountdownController(DriverApp app, SessionManager session, JobController jobs, JobManager jobStore, GpsSource gps) {
        this.app = app;
        this.session = session;
        this.jobs = jobs;
        this.gps = gps;
        gps.addListener(this);
    }

    public void register(CountdownListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregister(CountdownListener listener) {
        listeners.remove(listener);
    }

    /** Status-only sessions: the driver's status is sent for the active job without the rules. */
    public void sendStatus(int status) {
        Job job = jobs.getActiveJob();
        if (job != null) {
            jobs.changeJobStatus(job.id, status, JobController.ChangeSource.MANUAL);
        }
    }

    public synchronized void sendAction(CountdownAction action) {
        if (pending == null) {
            return;
        }
        JobAutoRule rule = pending;
        pending = null;
        handler.removeCallbacks(countdownEnd);
        handler.removeCallbacks(countdownTick);
        if (action == CountdownAction.FINISH) {
            rule.finish();
            jobs.changeJobStatus(pendingJobId, rule.getTargetState(), JobController.ChangeSource.AUTO_STATES);
            notify(CountdownListener.CountdownEvent.FINISHED_COUNTDOWN, rule);
        } else {
            rule.tick();
            notify(CountdownListener.CountdownEvent.CANCELLED_COUNTDOWN, rule);
        }
    }

    /** The job or its destination changed: the rules are built again from the current job. */
    public synchronized void refresh() {
        ruleJobId = -1;
        Location location = gps.getLastLocation();
        if (location != null) {
            onLocationChanged(location);
        }
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        JobAutoStates config = session.getSessionState().jobAutoStates;
        Job job = jobs.getActiveJob();
        if (config == null || job == null || pending != null) {
            return;
        }
        if (job.id != ruleJobId) {
            buildRules(job, config);
        }
        GeoPoint point = new GeoPoint(location.getLongitude(), location.getLatitude());
        for (JobAutoRule rule : rules) {
            if (!rule.isDone() && rule.tryFire(job.state.code, point, false)) {
                fire(job, rule);
                return;
            }
        }
    }

    @Override
    public void onGpsDisabled() {
    }

    private void buildRules(Job job, JobAutoStates config) {
        rules.clear();
        ruleJobId = job.id;
        JobAutoStates.AutoState state;
        if ((state = config.states.get("wait")) != null && job.route.pickup != null) {
            rules.add(new StopRule(job, state));
        }
        if ((state = config.states.get("pob")) != null) {
            rules.add(new DwellRule(job, state));
        }
        if ((state = config.states.get("clearing")) != null && job.route.dropoff != null) {
            rules.add(new BubbleRule(job, state, jobs));
        }
    }

    private void fire(Job job, JobAutoRule rule) {
        LOG.info("auto state {} fired for job {}", rule.getTargetState(), job.id);
        pending = rule;
        pendingJobId = job.id;
        if (rule.hasCountdown()) {
            long end = System.currentTimeMillis() + rule.getCountdown() * 1000L;
            handler.postDelayed(countdownEnd, rule.getCountdown() * 1000L);
            handler.postDelayed(countdownTick, 1000);
            app.startActivity(new Intent(app, AutoStateCountdownActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("type", rule.getTargetState()).putExtra("countdown", end));
        } else {
            sendAction(CountdownAction.FINISH);
        }
    }

    private void notify(CountdownListener.CountdownEvent event, Object item) {
        for (CountdownListener listener : listeners) {
            listener.onCountdownEvent(event, item);
        }
    }
}
