/*
 * Base for queued job tasks keyed by a long job id, which hold the shared TaskContext.
 */
package app.jobs2;

import queue.TaskQueue.Task;

public abstract class JobTask extends Task {
	public final long 	jobId;
	public final TaskContext	context;
	public JobTask(long jobId, int role, TaskContext context) {
		super(role, 1);
		this.jobId = jobId;
		this.context = context;
	}
}
