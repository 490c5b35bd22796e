/*
 * Serves MeterView from a CoreMeterState given through setState rather than from a live model, so
 * a trip can be shown from a stored state alone. isAttached turns true once a state is set, and
 * the counter getters need that state. Tariff details, paid wait time, wait fare, wait distance,
 * traffic fare and movement have no source here and return null or zero.
 */
package app.quanetro;

import com.cyridor.common.quanetro.core.CoreMeterState;
import com.cyridor.common.quanetro.core.CoreMeterState.Mode;
import com.cyridor.common.quanetro.core.CoreMeterState.MovementType;

import app.quanetro.CoreMeterAdapter.MeterConfig;
import tariff.FareTariff;

public class StateBackedMeter implements MeterView {

    final private long startTime;

    final private MeterConfig config;

    CoreMeterState state;

    public StateBackedMeter(long startTime, MeterConfig config) {
        this.startTime = startTime;
        this.config = config;
    }

    @Override
    public String getTariffName() {
        return null;
    }

    /**
     * Keeps the given object itself, so later changes to it show up in every getter.
     */
    public void setState(CoreMeterState state) {
        this.state = state;
    }

    @Override
    public CoreMeterState.Mode getMode() {
        return this.state.mode;
    }

    @Override
    public String getCurrency() {
        return this.config.currency;
    }

    @Override
    public boolean isAttached() {
        return this.state != null;
    }

    @Override
    public String getTariffCode() {
        return null;
    }

    @Override
    public long getPaidWaitTime() {
        return 0;
    }

    @Override
    public MovementType getMovement() {
        return null;
    }

    @Override
    public long getWaitFare() {
        return 0;
    }

    @Override
    public long getTotalFare() {
        // Reads the state's total counter directly, with no rounding step. getChargeableFare
        // applies no minimum either.
        return this.state.total_counter.fare;
    }

    @Override
    public long getChargeableFare() {
        return this.getTotalFare();
    }

    @Override
    public CoreMeterState getState() {
        return this.state;
    }

    @Override
    public double getPauseDistanceKm() {
        return this.state.mode_counters.get(Mode.pause).distance / 1000.0;
    }

    @Override
    public long getStartTime() {
        return this.startTime;
    }

    @Override
    public long getTotalWaitTime() {
        // Returns the run mode time only, where the adapter also adds paid wait time.
        return this.state.mode_counters.get(Mode.run).time;
    }

    @Override
    public FareTariff getTariff() {
        return null;
    }

    @Override
    public long getPauseTime() {
        return this.state.mode_counters.get(Mode.pause).time;
    }

    @Override
    public double getRunDistanceKm() {
        return this.state.mode_counters.get(Mode.run).distance / 1000.0;
    }

    @Override
    public String getPriceFormat() {
        return this.config.priceFormat;
    }

    @Override
    public int getTariffId() {
        return 0;
    }

    @Override
    public double getWaitDistanceKm() {
        return 0;
    }

    @Override
    public long getMovingFare() {
        return this.state.movement_counters.get(CoreMeterState.MovementType.moving).fare;
    }

    @Override
    public long getTrafficFare() {
        return 0;
    }


}
