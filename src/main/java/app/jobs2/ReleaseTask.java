/*
 * Queued job task. When a session exists, it calls relay.rejectJob for jobId with the controller's
 * last refresh timestamp; otherwise it returns false.
 */
package app.jobs2;

public class ReleaseTask extends JobTask {
	public ReleaseTask(long jobId, TaskContext context) {
		super(jobId, 2, context);
	}
	@Override
	protected boolean execute() {
		// Check if there is a session...
		if (this.context.session.getSession() == null) {
			return false;
		}
		this.context.relay.rejectJob(jobId, this.context.connection.getLastRefreshTs(), this.context.connection, this);
		return true;
	}
}
