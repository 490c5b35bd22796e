package jobmodel;

import app.jobs.JobManager;

import java.util.ArrayList;

import json.JsonException;
import json.JsonObject2;
import model.JobQueue;
import queue.TaskQueue;

/**
 * The vehicle's queue (JobQueue) as the last refresh gave it, with the driver's requests that the
 * server has not answered yet (the task queue the model follows).
 */
public class JobModel {
    private JobQueue queue;
    private final JobManager jobStore;
    private final ArrayList<TaskQueue.Task> pending = new ArrayList<>();

    public JobModel(JobQueue queue, JobManager jobStore) {
        this.queue = queue;
        this.jobStore = jobStore;
    }

    public JobQueue getQueue() {
        return queue;
    }

    public void addTask(TaskQueue.Task task) {
        pending.add(task);
    }

    /** Follows the request queue again: only its unfinished tasks stay pending. */
    public void setQueue(TaskQueue requests) {
        pending.clear();
        for (TaskQueue.Task task : requests.tasks) {
            if (task.getState() != TaskQueue.COMPLETED) {
                pending.add(task);
            }
        }
    }

    public void reset() {
        pending.clear();
    }

    public boolean isActive() {
        return queue.active;
    }

    /** The job the driver works on now (the first entry), or -1. */
    public long getCurrentJobId() {
        if (!queue.entries.isEmpty() && queue.entries.get(0) instanceof JobQueue.JobItem) {
            return ((JobQueue.JobItem) queue.entries.get(0)).jobId;
        }
        return -1;
    }

    /** Takes the server's new job list and tells which jobs came and went. */
    public void applyJobList(JsonObject2 jobList, ArrayList<Long> added, ArrayList<Long> removed) throws JsonException {
        ArrayList<Long> before = queue.getJobIds();
        JobQueue next = new JobQueue(0, 1, queue.shift);
        next.load(jobList);
        ArrayList<Long> after = next.getJobIds();
        for (Long id : after) {
            if (!before.contains(id)) added.add(id);
        }
        for (Long id : before) {
            if (!after.contains(id)) removed.add(id);
        }
        queue = next;
    }
}
