/*
 * Extends the adapter with a wait formula and wait settings, supplied together with the model
 * through attachWait. It counts as attached only when it has both a model and a wait formula.
 * setMode writes the mode straight into the model's shared state.
 */
package app.quanetro;

import com.cyridor.common.data.tariff.formula.StandardWaitFormula;
import com.cyridor.common.quanetro.core.CoreMeterModel;
import com.cyridor.common.quanetro.core.CoreMeterState.Mode;

import meter.FareRate;
import tariff.FareTariff;

public class ExtendedMeter extends CoreMeterAdapter {

    public static class WaitFormulaConfig {
        public StandardWaitFormula formula;
        public long graceTime = 0;
    }

    public static class WaitSettings {
        public boolean flag = false;
        public FareRate rate = null;
    }

    protected WaitFormulaConfig waitFormula = null;
    protected WaitSettings waitSettings = null;

    public ExtendedMeter(long startTime, MeterConfig config) {
        super(startTime, config);
    }

    public void setMode(Mode mode) {
        this.model.getState().mode = mode;
    }

    public WaitFormulaConfig getWaitFormula() {
        return this.waitFormula;
    }

    public WaitSettings getWaitSettings() {
        return this.waitSettings;
    }

    public void attachWait(CoreMeterModel model, FareTariff tariff, TariffSettings settings, WaitFormulaConfig waitFormula, WaitSettings waitSettings) {
        // Calling the inherited attach alone leaves the wait formula null, so isAttached stays
        // false.
        super.attach(model, tariff, settings);
        this.waitFormula = waitFormula;
        this.waitSettings = waitSettings;
    }

    @Override
    public boolean isAttached() {
        return super.isAttached() && this.waitFormula != null;
    }
}
