/*
 * Fires the automatic step for job state 2 on reason-1 updates, when the vehicle has stopped near
 * the pickup. Three conditions must hold: it is inside the pickup radius, no cooldown is running,
 * and it has stayed within maxDistance of an anchor point for the whole delay. The anchor is the
 * first point of the current stop. Moving more than maxDistance from it starts a new anchor, and
 * leaving the radius or a running cooldown clears it. onExhausted starts a 60-second cooldown.
 */
package jobauto;

import com.cyridor.common.driver.JobAutoStates;

import geo.GeoUtils;
import geo.GeoPoint;
import model.Job;

public class StopRule extends JobAutoRule {

    private boolean inRadius;
    private boolean cooling;
    private boolean fired;
    private boolean nearAnchor;

    private GeoPoint anchor;
    private long holdDeadline;
    private long cooldownEnd;
    private int maxDistance;

    public StopRule(Job job, JobAutoStates.AutoState autoState) {
        super(job, 2, autoState);

        this.setLastPosition(job.route.pickup);

        // distance allowed at roughly 5 km/h over the delay
        maxDistance = (int)(autoState.delay * 1.3888888888888888);
    }

    private boolean isCoolingDown() {
        return System.currentTimeMillis() < this.cooldownEnd;
    }

    private boolean isNearAnchor(GeoPoint point) {
        boolean result = false;

        if(this.anchor != null) {
            int dist = (int) GeoUtils.distance(point, this.anchor);
            result = (dist <= this.maxDistance);
        }

        return result;
    }

    private boolean updateAnchor(GeoPoint point) {
        if(this.inRadius && !this.cooling) {
            return this.checkHold(point);
        }

        anchor = null;
        return false;
    }

    private boolean checkHold(GeoPoint point) {
        if(this.nearAnchor) {
            if (System.currentTimeMillis() >= this.holdDeadline) {
                return true;
            }
        } else {
            this.anchor = point;
            this.startHold();
        }

        return false;
    }

    private void startHold() {
        this.holdDeadline = System.currentTimeMillis() + this.getDelay() * 1000L;
    }

    @Override
    protected boolean shouldFire(int reason, GeoPoint point, boolean forced) {
        if(reason != 1) {
            return false;
        }

        this.inRadius = this.withinRadius(point);
        this.cooling = this.isCoolingDown();
        // nearAnchor is measured against the previous anchor, before updateAnchor may replace or
        // clear it. A new anchor therefore never fires on the update that sets it, and forced only
        // fires when the other three conditions already hold.
        this.nearAnchor = this.isNearAnchor(point);
        this.fired = this.updateAnchor(point) || forced;

        if(this.inRadius && !this.cooling && this.nearAnchor && this.fired) {
            return true;
        }

        return false;
    }

    @Override
    protected void onExhausted() {
        setCooldown(60);
    }

    public void setCooldown(int seconds) {
        long cooldownSeconds = seconds;
        this.cooldownEnd = System.currentTimeMillis() + cooldownSeconds * 1000L;
    }
}
