package meter;

import com.cyridor.common.data.tariff.formula.StandardWaitFormula;
import com.cyridor.common.quanetro.core.CoreMeterState;
import com.cyridor.common.quanetro.core.CoreMeterState.Counter;
import com.cyridor.common.quanetro.core.CoreMeterState.Mode;
import com.cyridor.common.quanetro.core.CoreMeterState.WaitType;

/**
 * Charges waiting: in wait mode, time before the start time is initial waiting, time after it is
 * paid at the formula's price per whole unit; without a formula waiting is free.
 */
public class FareRate {
    final CoreMeterState state;
    final StandardWaitFormula formula;
    long startTime;

    public FareRate(CoreMeterState state, StandardWaitFormula formula) {
        this.state = state;
        this.formula = formula;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    /** now: server time at the end of a tick of timeMs. */
    public void update(long now, long timeMs) {
        if (state.mode != Mode.wait) return;
        if (formula == null) {
            state.wait_counters.get(WaitType.free).add(timeMs, 0, 0);
            return;
        }
        long initial = Math.max(0, Math.min(timeMs, startTime - (now - timeMs)));
        state.wait_counters.get(WaitType.initial).add(initial, 0, 0);
        Counter paid = state.wait_counters.get(WaitType.paid);
        paid.time += timeMs - initial;
        long fare = formula.mUnitLength > 0
                ? Math.round((paid.time / (formula.mUnitLength * 1000)) * formula.mUnitPrice * 1000.0) : 0;
        long delta = fare - paid.fare;
        paid.fare = fare;
        state.mode_counters.get(Mode.wait).fare += delta;
        state.total_counter.fare += delta;
    }
}
