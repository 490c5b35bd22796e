package tasks;

import java.util.ArrayList;

/**
 * The driver's requests to the dispatch server (status changes, releases, finishes...), sent one
 * at a time in order: a task is ACTIVE until its reply marks it COMPLETED (or RETRYING), then the
 * next one goes.
 */
public class TaskQueue {
    public static final int PENDING = 0;
    public static final int ACTIVE = 1;
    public static final int COMPLETED = 2;
    public static final int RETRYING = 3;

    /** One request; type is its role, category 1 for job tasks and 2 for the others. */
    public abstract static class Task {
        public final int type;
        public final int category;
        int state = PENDING;

        public Task(int type, int category) {
            this.type = type;
            this.category = category;
        }

        /** Sends the request; false when it cannot be sent now (no session). */
        protected abstract boolean execute();

        public void markAs(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }
    }

    public final ArrayList<Task> tasks = new ArrayList<>();
    private int lastState = COMPLETED;
    private int retryCount = 0;

    public synchronized void enqueue(Task task) {
        tasks.add(task);
    }

    /** Drops the finished tasks at the head and sends the next one, unless one is in flight. */
    public synchronized void process() {
        while (!tasks.isEmpty()) {
            Task head = tasks.get(0);
            if (head.state == COMPLETED) {
                tasks.remove(0);
                lastState = COMPLETED;
                retryCount = 0;
                continue;
            }
            if (head.state == ACTIVE) {
                return;
            }
            head.state = ACTIVE;
            if (!head.execute()) {
                head.state = PENDING;
            }
            return;
        }
    }

    public synchronized void updateState(Task task, int state) {
        task.state = state;
        lastState = state;
        if (state == RETRYING) {
            retryCount++;
        }
    }

    /** The head task's state, COMPLETED when nothing waits. */
    public synchronized int getCurrentState() {
        return tasks.isEmpty() ? COMPLETED : tasks.get(0).state;
    }

    public synchronized int getLastState() {
        return lastState;
    }

    public synchronized int getRetryCount() {
        return retryCount;
    }
}
