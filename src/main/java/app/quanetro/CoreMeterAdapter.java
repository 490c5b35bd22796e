/*
 * Adapts a CoreMeterModel to MeterView, reading counters from the model's current state on every
 * call. The constructor takes a start time and a MeterConfig, and attach later supplies the model,
 * tariff and tariff settings. isAttached stays false until then, and the state-reading getters
 * must only be called after attach. The total fare combines the run and wait mode counters and is
 * rounded down by the config step. A MinimumPriceMeterModel adds a floor to the chargeable fare.
 */
package app.quanetro;

import com.cyridor.common.data.tariff.formula.TariffFormula;
import com.cyridor.common.quanetro.core.CoreMeterModel;
import com.cyridor.common.quanetro.core.CoreMeterState;
import com.cyridor.common.quanetro.core.CoreMeterState.Mode;
import com.cyridor.common.quanetro.core.CoreMeterState.MovementType;
import com.cyridor.common.quanetro.core.CoreMeterState.WaitType;

import meter.MinimumPriceMeterModel;
import tariff.FareTariff;

public class CoreMeterAdapter implements MeterView {

    public static class MeterConfig {
        public long roundingStep;
        public String priceFormat;
        public String currency;
    }

    public static class TariffSettings {
        public TariffFormula formula;
        public String name = "-";
        public int id;
        public String code = "-";
    }

    protected final MeterConfig config;

    protected final long startTime;

    protected FareTariff tariff;
    protected TariffSettings settings;
    protected CoreMeterModel model;

    public CoreMeterAdapter(long startTime, MeterConfig config) {
        this.startTime = startTime;
        this.config = config;
    }

    @Override
    public String getTariffName() {
        return this.settings.name;
    }

    public CoreMeterModel getModel() {
        return model;
    }

    public long getRunTime() {
        return this.model.getState().mode_counters.get(CoreMeterState.Mode.run).time;
    }

    /**
     * Replaces model, tariff and settings together. The tariff name, code and id getters read
     * settings, so it must be non-null.
     */
    public void attach(CoreMeterModel model, FareTariff tariff, TariffSettings settings) {
        this.model = model;
        this.tariff = tariff;
        this.settings = settings;
    }

    @Override
    public Mode getMode() {
        return model.getState().mode;
    }

    @Override
    public String getCurrency() {
        return config.currency;
    }

    @Override
    public boolean isAttached() {
        return this.model != null;
    }

    @Override
    public String getTariffCode() {
        return this.settings.code;
    }

    @Override
    public long getPaidWaitTime() {
        return this.model.getState().wait_counters.get(WaitType.paid).time;
    }

    @Override
    public long getTotalFare() {
        // Only run and wait mode fares are summed; the pause mode fare is left out.
        long fare = this.model.getState().mode_counters.get(Mode.run).fare + this.model.getState().mode_counters.get(Mode.wait).fare;
        if ( this.config.roundingStep > 1 )
        {
            // round down to a multiple of the rounding step
            long step = this.config.roundingStep;
            // For example, a fare of 12345 with a step of 100 becomes 12300. A step of 0 or 1
            // skips this branch and leaves the fare unchanged.
            fare -= fare % step;
        }


        return fare;
    }

    @Override
    public long getChargeableFare() {
        long min_fare = 0;

        if ( model instanceof MinimumPriceMeterModel)
        {
            // The minimum price is multiplied by 1000 and truncated to a long, so 3.5 becomes
            // 3500.
            min_fare = (long)(((MinimumPriceMeterModel)model).getPricing().mMinimumPrice * 1000.0);
        }

        // The floor is compared with the already rounded total, so rounding never takes the result
        // below the minimum.
        return Math.max(min_fare, getTotalFare());
    }

    @Override
    public CoreMeterState.MovementType getMovement() {
        return this.model.getState().movement;
    }

    @Override
    public long getWaitFare() {
        // Unrounded, unlike getTotalFare.
        return this.model.getState().mode_counters.get(Mode.wait).fare;
    }

    @Override
    public CoreMeterState getState() {
        return model.getState();
    }

    @Override
    public double getPauseDistanceKm() {
        // Counter distances are divided by 1000 to give the kilometre figure.
        return this.model.getState().mode_counters.get(Mode.pause).distance / 1000.0;
    }

    @Override
    public long getStartTime() {
        return this.startTime;
    }

    @Override
    public long getTotalWaitTime() {
        // Adds the run mode time to the paid wait time. StateBackedMeter returns only the run mode
        // time here.
        return this.getRunTime() + this.getPaidWaitTime();
    }

    @Override
    public FareTariff getTariff() {
        return this.tariff;
    }

    @Override
    public long getPauseTime() {
        return this.model.getState().mode_counters.get(Mode.pause).time;
    }

    @Override
    public double getRunDistanceKm() {
        return this.model.getState().mode_counters.get(Mode.run).distance / 1000.0;
    }

    @Override
    public String getPriceFormat() {
        return config.priceFormat;
    }

    @Override
    public int getTariffId() {
        return this.settings.id;
    }

    @Override
    public double getWaitDistanceKm() {
        return this.model.getState().mode_counters.get(Mode.wait).distance / 1000.0;
    }

    @Override
    public long getMovingFare() {
        return this.model.getState().movement_counters.get(MovementType.moving).fare;
    }

    @Override
    public long getTrafficFare() {
        return this.model.getState().movement_counters.get(MovementType.traffic).fare;
    }
}
