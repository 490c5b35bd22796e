/*
 * Holds the shared state of one automatic job step: radius, delay, countdown and tries come from
 * an AutoState, and the target state decides when the step is done. Callers pass position updates
 * to tryFire, which asks the subclass's shouldFire and uses up one try per firing. Subclasses must
 * set the reference position before withinRadius is called.
 */
package jobauto;

import com.cyridor.common.driver.JobAutoStates;

import countdown.CountdownController;
import geo.GeoUtils;
import geo.GeoPoint;
import model.Job;

public abstract class JobAutoRule {
    protected Job job;
    private int radius;
    private int delay;
    private int countdown;
    private int targetState;
    private int triesLeft;
    private GeoPoint lastPosition;
    protected boolean done;

    public JobAutoRule(Job job, int targetState, JobAutoStates.AutoState autoState) {
        this.job = job;
        this.targetState = targetState;
        this.triesLeft = autoState.tries;
        this.radius = autoState.radius;
        this.delay = autoState.delay;
        this.countdown = autoState.countdown;
    }

    /**
     * With tries left, it runs the subclass hook instead of finishing. With none left, it only
     * marks the rule done.
     */
    public void tick() {
        if (this.triesLeft == 0) {
            this.done = true;
            return;
        }

        this.onExhausted();
    }

    protected abstract void onExhausted();

    public void finish() {
        this.done = true;
    }

    public int getCountdown() {
        return this.countdown;
    }

    public int getDelay() {
        return this.delay;
    }

    public int getTargetState() {
        return this.targetState;
    }

    public boolean hasCountdown() {
        return this.countdown > 0;
    }

    public boolean isDone() {
        int status = this.job.state.code;
        // A rule targeting 2 is done once the job's code is 2 or higher. The flag is never cleared
        // again.
        if(status >= getTargetState() && !done) {
            CountdownController.LOG.info("current bubble is done for current job state {}", status);
            this.done = true;
        }
        return this.done;
    }

    protected boolean withinRadius(GeoPoint point) {
        // The distance is truncated to an int before the comparison, so 50.9 passes a radius of
        // 50.
        int dist = (int) GeoUtils.distance(point, this.lastPosition);
        return dist <= this.radius;
    }

    protected void setLastPosition(GeoPoint position) {
        this.lastPosition = position;
    }

    public boolean tryFire(int reason, GeoPoint point, boolean forced) {
        // Once tries reach zero, the next call marks the rule done and returns false without
        // asking the subclass.
        if(this.triesLeft > 0) {
            if(this.shouldFire(reason, point, forced)) {
                this.triesLeft -= 1;
                return true;
            }
        } else {
            this.done = true;
        }

        return false;
    }

    protected abstract boolean shouldFire(int reason, GeoPoint point, boolean forced);
}
