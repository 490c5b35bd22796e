/*
 * Fires the automatic step for job state 3 on reason-2 updates. It fires once the position has
 * left the radius around the first point of the current run of reason-2 updates and stayed out for
 * the delay, or at once when forced. Any other reason, or onExhausted, makes the next reason-2
 * update the new anchor.
 */
package jobauto;

import com.cyridor.common.driver.JobAutoStates;

import geo.GeoPoint;
import model.Job;

public class DwellRule extends JobAutoRule {

    private boolean outside;
    private boolean elapsed;

    private long deadline;
    private boolean firstCall = true;

    public DwellRule(Job job, JobAutoStates.AutoState autoState) {
        super(job, 3, autoState);
    }

    /**
     * Every inside point restarts the deadline. With a delay of 30 and the last inside point at 0
     * s, an outside point at 25 s returns false and one at 31 s returns true.
     */
    private boolean isElapsed(GeoPoint point) {
        if(this.outside) {
            if(System.currentTimeMillis() >= this.deadline) {
                return true;
            }
        } else {
            startTimer();
        }

        return false;
    }

    private void startTimer() {
        this.deadline = System.currentTimeMillis() + this.getDelay() * 1000L;
    }

    @Override
    protected boolean shouldFire(int reason, GeoPoint point, boolean forced) {
        if(reason != 2) {
            this.firstCall = true;
            return false;
        }

        if(this.firstCall) {
            this.setLastPosition(point);
            this.firstCall = false;
        }

        this.outside = !this.withinRadius(point);
        this.elapsed = this.isElapsed(point);

        if((this.outside && this.elapsed) || forced) {
            return true;
        }

        return false;
    }

    @Override
    protected void onExhausted() {
        this.firstCall = true;
    }
}
