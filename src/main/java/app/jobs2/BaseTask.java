/*
 * Base for queued tasks keyed by an int job id, which share a TaskContext with their subclasses.
 */
package app.jobs2;

import queue.TaskQueue.Task;

public abstract class BaseTask extends Task {
	public final int 	jobId;
	public final TaskContext	context;
	public BaseTask(int jobId, int role, TaskContext context) {
		super(role, 2);
		this.jobId = jobId;
		this.context = context;
	}
}
