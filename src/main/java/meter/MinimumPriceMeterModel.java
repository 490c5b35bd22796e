package meter;

import com.cyridor.common.data.tariff.formula.StandardMeteredFormula;
import com.cyridor.common.data.tariff.formula.components.DistanceRate;
import com.cyridor.common.quanetro.core.CoreMeterModel;
import com.cyridor.common.quanetro.core.CoreMeterState;
import com.cyridor.common.quanetro.core.CoreMeterState.Counter;
import com.cyridor.common.quanetro.core.CoreMeterState.Mode;
import com.cyridor.common.quanetro.core.CoreMeterState.MovementType;

/**
 * Meters a StandardMeteredFormula. Every tick counts time and distance in the current mode; in
 * run mode it also charges: the start price on the first run tick (when chargeStart), the time
 * rate while slower than the free-traffic speed, else the distance rates for whole steps of the
 * moving distance beyond the initial distance. The minimum price is applied by the meter view.
 */
public class MinimumPriceMeterModel extends CoreMeterModel {
    final StandardMeteredFormula pricing;
    boolean chargeStart;
    long distanceFare;
    double trafficMs;

    public MinimumPriceMeterModel(CoreMeterState state, StandardMeteredFormula pricing, boolean chargeStart) {
        super(state);
        this.pricing = pricing;
        this.chargeStart = chargeStart;
    }

    public StandardMeteredFormula getPricing() {
        return pricing;
    }

    @Override
    public void update(long timeMs, double distanceM) {
        long dist = Math.round(distanceM);
        long fare = 0;
        if (state.mode == Mode.run) {
            if (chargeStart) {
                fare += Math.round(pricing.mInitialPrice * 1000.0);
                chargeStart = false;
            }
            double kmh = timeMs > 0 ? distanceM / timeMs * 3600.0 : 0;
            state.movement = kmh < pricing.mFreeTraffic ? MovementType.traffic : MovementType.moving;
            Counter movement = state.movement_counters.get(state.movement);
            long movementFare;
            if (state.movement == MovementType.traffic) {
                trafficMs += timeMs;
                long total = pricing.mTimeRate.mPerTime > 0
                        ? Math.round(Math.floor(trafficMs / 1000.0 / pricing.mTimeRate.mPerTime) * pricing.mTimeRate.mRate * 1000.0) : 0;
                movementFare = total - movement.fare;
            } else {
                long total = distanceFare(movement.distance + dist);
                movementFare = total - distanceFare;
                distanceFare = total;
            }
            movement.add(timeMs, dist, movementFare);
            fare += movementFare;
        }
        state.mode_counters.get(state.mode).add(timeMs, dist, fare);
        state.total_counter.add(timeMs, dist, fare);
    }

    /** Fare in thousandths for a moving distance, counting whole steps of each rate in turn. */
    long distanceFare(long meters) {
        double left = meters - pricing.mInitialDistance;
        double fare = 0;
        for (DistanceRate r : pricing.mDistanceRates) {
            if (left <= 0 || r.mPerDistance <= 0) break;
            double span = r.mForDistance > 0 ? Math.min(left, r.mForDistance) : left;
            fare += Math.floor(span / r.mPerDistance) * r.mRate;
            left -= span;
        }
        return Math.round(fare * 1000.0);
    }
}
