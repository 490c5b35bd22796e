/*
 * Decides whether a job control may be used at the current position. Controls map to distance
 * rules that measure from the current point to the job's pickup or dropoff. create installs
 * default clearing and deliver rules, then adds or replaces rules from the config's proximity
 * actions. check lets a control through when it has no rule, when its stage timestamp is already
 * set, or when its rule passes.
 */
package com.cyridor.driver.app.job;

import com.cyridor.common.data.config.DriverAppConfig;
import com.cyridor.common.data.config.menu.JobButton;

import java.util.HashMap;
import java.util.Map;

import geo.GeoUtils;

import geo.GeoPoint;
import model.Job;

/**
 * Proximity checker
 */
public class JobProximityChecker {

    interface ProximityCheck {
        boolean check(Job job, GeoPoint currentLocation);
    }

    enum StopType {
        PICKUP,
        DROPOFF
    }

    /**
     * A negative maximum turns the limit off, and the comparison is strict. Example: with a
     * maximum of 200, a distance of 199 passes but 200 fails.
     */
    public static class DistanceRule implements ProximityCheck {

        final StopType stopType;
        final double maxDistance;

        DistanceRule(StopType stopType, double maxDistance) {
            this.stopType = stopType;
            this.maxDistance = maxDistance;
        }

        /**
         * Use regular method to check
         *
         * @return - TRUE, if maxDistance < 0 or if currentLocation is closer to stop
         */
        @Override
        public boolean check(Job job, GeoPoint currentLocation) {
            if (maxDistance < 0) {
                return true;
            }

            double distance = distanceTo(job, currentLocation);

            return distance < maxDistance;
        }

        /**
         * A missing or invalid stop gives 0, so the rule passes for any positive maximum but fails
         * for a maximum of 0.
         */
        double distanceTo(Job job, GeoPoint currentLocation) {
            GeoPoint stopLocation = getStopLocation(job);
            if (stopLocation != null && stopLocation.isValid()) {
                return GeoUtils.distance(currentLocation, stopLocation);
            }

            return 0;
        }

        GeoPoint getStopLocation(Job job) {
            return stopType == StopType.PICKUP
                    ? job.getDetails().from
                    : job.getDetails().to;
        }
    }

    /**
     * One rule per control; a later put for the same control replaces the earlier rule.
     */
    final Map<JobButton.JobControl, ProximityCheck> rules = new HashMap<>();

    public static JobProximityChecker create(DriverAppConfig config, double clearingDistance, double deliverDistance) {
        JobProximityChecker checker = new JobProximityChecker();

        checker.rules.put(JobButton.JobControl.clearing, new DistanceRule(StopType.DROPOFF, clearingDistance));
        checker.rules.put(JobButton.JobControl.deliver, new DistanceRule(StopType.DROPOFF, deliverDistance));

        // config options override the defaults above:
        for (Map.Entry<DriverAppConfig.ProximityAction, DriverAppConfig.ProximityStateOptions> entry : config.features.proximity_states.actions.entrySet()) {
            DriverAppConfig.ProximityAction action = entry.getKey();
            DriverAppConfig.ProximityStateOptions rule = entry.getValue();

            // Example: a CLEARING entry with max_distance 50 replaces the clrDist default, so
            // clearing then needs a distance under 50 from the dropoff.
            switch (action) {
                case ARRIVE: // wait control
                    checker.rules.put(JobButton.JobControl.wait, new DistanceRule(StopType.PICKUP, rule.max_distance));
                    break;
                case PICKUP: // pob control
                    checker.rules.put(JobButton.JobControl.pob, new DistanceRule(StopType.PICKUP, rule.max_distance));
                    break;
                case CANCEL: // cancel control
                    checker.rules.put(JobButton.JobControl.cancel, new DistanceRule(StopType.PICKUP, rule.max_distance));
                    break;
                case CLEARING: // clearing control
                    checker.rules.put(JobButton.JobControl.clearing, new DistanceRule(StopType.DROPOFF, rule.max_distance));
                    break;
                case DROPOFF: // deliver control
                    checker.rules.put(JobButton.JobControl.deliver, new DistanceRule(StopType.DROPOFF, rule.max_distance));
                    break;
                default:
                    break;
            }
        }

        return checker;
    }

    /**
     * Wait passes once an arrival time is recorded and pob once a pickup time is recorded; every
     * other control always goes through its rule.
     */
    boolean hasTimestampFor(JobButton.JobControl control, Job job) {
        switch (control) {
            case wait:
                return job.times.arrived != 0;
            case pob:
                return job.times.pickedUp != 0;
            default:
                return false;
        }
    }

    /**
     * A control with no rule, such as callout or a wait with no ARRIVE config, is always allowed.
     */
    boolean check(JobButton.JobControl control, Job job, GeoPoint location) {
        ProximityCheck check = rules.get(control);
        if (check != null) {
            return hasTimestampFor(control, job) || check.check(job, location);
        }

        // by default allow access
        return true;
    }
}
