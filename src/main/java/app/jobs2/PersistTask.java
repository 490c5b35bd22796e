/*
 * Queued task. When a session exists, it converts its Job with toActiveJob and sends the result
 * through relay.updateJob.
 */
package app.jobs2;

import model.Job;

import json.JsonException;

public class PersistTask extends JobTask {
	public final Job	job;
	public PersistTask(long jobId, Job job, TaskContext context) {
		super(jobId, 4, context);
		this.job = job;
	}
	@Override
	protected boolean execute() {
		// Check if there is a session...
		if (this.context.session.getSession() == null) {
			return false;
		}
		// A JsonException from the conversion is printed and the method returns false.
		try {
			this.context.relay.updateJob(this.job.toActiveJob(), this.context.connection, this);
			return true;
		} catch (JsonException e) {
			e.printStackTrace();
		}
		return false;
	}
}
