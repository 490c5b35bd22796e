/*
 * Queued job task. When a session exists, it sends the boolean flag for jobId through
 * relay.setJobClearing with the controller's last refresh timestamp; otherwise it returns false.
 */
package app.jobs2;

public class FlagTask extends JobTask {
	public final boolean	flag;
	public FlagTask(boolean flag, long jobId, TaskContext context) {
		super(jobId, 5, context);
		this.flag = flag;
	}
	@Override
	protected boolean execute() {
		// Check if there is a session...
		if (this.context.session.getSession() == null) {
			return false;
		}
		this.context.relay.setJobClearing(jobId, flag, context.connection.getLastRefreshTs(), this.context.connection, this);
		return true;
	}
}
