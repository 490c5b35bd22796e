/*
 * Queued job task. When a session exists, it calls relay.cancelJob for jobId with its status code,
 * a fixed true argument and the last refresh timestamp.
 */
package app.jobs2;

public class StatusTask extends JobTask {
	int	status = 0;
	public StatusTask(long jobId, int status, TaskContext context) {
		super(jobId, 3, context);
		this.status = status;
	}
	@Override
	protected boolean execute() {
		// Check if there is a session...
		if (this.context.session.getSession() == null) {
			return false;
		}
		this.context.relay.cancelJob(jobId, status, true, context.connection.getLastRefreshTs(), this.context.connection, this);
		return true;
	}
}
