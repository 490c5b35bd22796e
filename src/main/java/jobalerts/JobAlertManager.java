package jobalerts;

import android.content.Context;

import app.jobs.JobController;
import app.jobs.SessionManager;

/**
 * Job alerts of the session; DriverApp holds it for the screens (getJobAlertManager).
 */
public class JobAlertManager {
    final SessionManager session;
    final JobController jobs;
    final Context context;

    public JobAlertManager(SessionManager session, JobController jobs, Context context) {
        this.session = session;
        this.jobs = jobs;
        this.context = context;
    }
}
