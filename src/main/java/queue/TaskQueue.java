package queue;

import java.util.ArrayList;

/**
 * The dispatch requests of the current job, sent one at a time in order. The head task runs
 * (ACTIVE) until its answer marks it COMPLETED, then the next one starts; a failed task stays at
 * the head as RETRYING until the queue is processed again.
 */
public class TaskQueue {
    public static final int PENDING = 0;
    public static final int ACTIVE = 1;
    public static final int COMPLETED = 2;
    public static final int RETRYING = 3;

    /** One request: its type (what it sends) and category (1 for job tasks). */
    public abstract static class Task {
        public final int type;
        public final int category;
        int state = PENDING;
        TaskQueue queue;

        public Task(int type, int category) {
            this.type = type;
            this.category = category;
        }

        /** Sends the request; false when it cannot be sent now (it stays queued). */
        protected abstract boolean execute();

        public int getState() {
            return state;
        }

        public void markAs(int state) {
            this.state = state;
            if (state == COMPLETED && queue != null) {
                queue.onCompleted(this);
            }
        }
    }

    public final ArrayList<Task> tasks = new ArrayList<>();
    private int retryCount;

    public void enqueue(Task task) {
        task.queue = this;
        tasks.add(task);
        process();
    }

    /** Starts the head task unless it is already running. */
    public void process() {
        if (tasks.isEmpty()) {
            return;
        }
        Task head = tasks.get(0);
        if (head.state == ACTIVE) {
            return;
        }
        head.state = ACTIVE;
        if (!head.execute() && head.state == ACTIVE) {
            head.state = PENDING;
        }
    }

    void onCompleted(Task task) {
        boolean wasHead = !tasks.isEmpty() && tasks.get(0) == task;
        tasks.remove(task);
        if (wasHead) {
            retryCount = 0;
            process();
        }
    }

    public void updateState(Task task, int state) {
        task.state = state;
        if (state == RETRYING) {
            retryCount++;
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    /** The head task's state, COMPLETED when nothing waits. */
    public int getCurrentState() {
        return tasks.isEmpty() ? COMPLETED : tasks.get(0).state;
    }

    /** The last queued task's state, COMPLETED when nothing waits. */
    public int getLastState() {
        return tasks.isEmpty() ? COMPLETED : tasks.get(tasks.size() - 1).state;
    }
}
