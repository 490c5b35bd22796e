/*
 * Decides when to fire the automatic step for job state 31 on reaching the drop-off. It acts only
 * on reason-3 position updates. It fires once the position has stayed inside the radius around the
 * drop-off for the configured delay, as long as tracking did not begin inside that radius and no
 * clearing window is running. The base class counts the tries, and its tick opens a 60-second
 * clearing window through onExhausted.
 */
package jobauto;

import app.jobs.JobController;

import com.cyridor.common.driver.JobAutoStates;

import countdown.CountdownController;
import geo.GeoPoint;
import model.Job;

public class BubbleRule extends JobAutoRule {

    /**
     * Set on the first reason-3 update. wasInside stays true while tracking began inside the
     * radius and no outside point has been seen since.
     */
    private boolean initialized;
    private boolean wasInside;

    private boolean inRadius;
    private boolean inCooldown;
    private boolean ready;

    private long holdUntil;
    private long clearUntil;

    private JobController status;

    public BubbleRule(Job job, JobAutoStates.AutoState autoState, JobController status) {
        super(job, 31, autoState);

        this.status = status;

        this.setLastPosition(job.route.dropoff);
    }

    private boolean isClearing() {
        return System.currentTimeMillis() < this.clearUntil;
    }

    /**
     * Every outside point restarts the hold, so it ends delay seconds after the last outside
     * point. With a delay of 20 and an outside point at 0 s, inside points at 5 s and 15 s return
     * false and one at 21 s returns true.
     */
    private boolean checkHold(GeoPoint point) {
        if(this.inRadius) {
            if(System.currentTimeMillis() >= this.holdUntil) {
                return true;
            }
        } else {
            startHold();
        }

        return false;
    }

    private void startHold() {
        this.holdUntil = System.currentTimeMillis() + this.getDelay() * 1000L;
    }

    @Override
    protected boolean shouldFire(int reason, GeoPoint point, boolean forced) {
        if(reason != 3) {
            return false;
        }

        this.inRadius = this.withinRadius(point);

        if(!this.initialized) {
            this.initialized = true;
            if(this.inRadius) {
                this.wasInside = true;
            }
        } else {
            // We only enter bubble if we were initially outside and we move in
            if(!this.inRadius && this.wasInside) {
                this.wasInside = false;
            }
        }

        if(!this.wasInside) {
            this.inCooldown = this.isClearing();
            this.ready = this.checkHold(point);
            if(this.inRadius && !this.inCooldown && this.ready) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isDone() {
        if(this.status.isBusy()) {
            if (!this.done) {
                CountdownController.LOG.info("current bubble is done for current job state (clearing)");
                this.done = true;
            }
        }
        return this.done;
    }

    @Override
    protected void onExhausted() {
        setClearSeconds(60);
    }

    public void setClearSeconds(int seconds) {
        this.clearUntil = System.currentTimeMillis() + seconds * 1000L;
    }

    public void finishClearing() {
        CountdownController.LOG.info("clearing bubble is marked as done");
        this.done = true;
    }
}
