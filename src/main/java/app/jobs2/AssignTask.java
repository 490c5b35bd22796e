/*
 * Queued job task. When a session exists, it sends the job's state code for jobId through
 * relay.setJobState, along with the controller's last refresh timestamp; without a session it
 * returns false and sends nothing.
 */
package app.jobs2;

import net.ApiContext;

public class AssignTask extends JobTask {
	public final ApiContext 			listener;
	public final int			code;
	public AssignTask(int code, ApiContext listener, long jobId, TaskContext context) {
		super(jobId, 1, context);
		this.code = code;
		this.listener = listener;
	}
	@Override
	protected boolean execute() {
		// Check if there is a session...
		if (this.context.session.getSession() == null) {
			return false;
		}
		this.context.relay.setJobState(jobId, code, this.context.connection.getLastRefreshTs(), this.context.connection, this);
		return true;
	}
}
