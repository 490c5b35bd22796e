/*
 * Queued task built on BaseTask, so its job id is an int. When a session exists, it posts the
 * index for that job through relay.postAwayState.
 */
package app.jobs2;

public class IndexTask extends BaseTask {
	public final int index;
	public IndexTask(int index, int jobId, TaskContext context) {
		super(jobId, 1, context);
		this.index = index;
	}
	@Override
	protected boolean execute() {
		// Check if there is a session...
		if (this.context.session.getSession() == null) {
			return false;
		}
		this.context.relay.postAwayState(this.jobId, this.index, context.connection.getLastRefreshTs(), this.context.connection, this);
		return true;
	}
}
