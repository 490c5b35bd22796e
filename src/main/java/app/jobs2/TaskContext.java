/*
 * Holds the dispatch API, session manager, job controller and app that the job tasks read. One
 * instance can be shared by many tasks.
 */
package app.jobs2;

import app.jobs.JobController;
import app.jobs.SessionManager;

import com.cyridor.driver.app.DriverApp;

import server.api.DispatchApi;

public class TaskContext {
	public final DispatchApi relay;
	public final SessionManager	session;
	public final JobController	connection;
	public final DriverApp app;
	public TaskContext(
		DispatchApi relay,
		SessionManager session,
		JobController connection,
		DriverApp app) {
		this.relay = relay;
		this.session = session;
		this.connection = connection;
		this.app = app;
	}
}
