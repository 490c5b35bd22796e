package messaging;

import android.content.Context;

import app.jobs.JobController;
import app.jobs.SessionManager;
import app.jobs.SmsAlertManager;

import com.cyridor.driver.app.DriverApp;

import model.Job;

/**
 * Writes the text of an SMS alert to a job's customer from the rule's template: "{name}" becomes
 * the customer's name, "{pickup}" the pickup address, "{company}" the company's name.
 */
public class SmsMessageBuilder {
    private final SessionManager session;

    public SmsMessageBuilder(DriverApp app, SessionManager session, JobController jobs) {
        this.session = session;
    }

    public String build(SmsAlertManager.AlertRule rule, Job job, Context context) {
        String text = rule.message != null ? rule.message : "";
        return text.replace("{name}", job.customer.name)
                .replace("{pickup}", job.address.name)
                .replace("{company}", session.getSessionState().companyName);
    }
}
