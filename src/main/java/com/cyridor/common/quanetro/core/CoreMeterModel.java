package com.cyridor.common.quanetro.core;

/**
 * Advances a CoreMeterState by the time and distance of one tick, in the state's current mode.
 */
public abstract class CoreMeterModel {
    protected final CoreMeterState state;

    protected CoreMeterModel(CoreMeterState state) {
        this.state = state;
    }

    public CoreMeterState getState() {
        return state;
    }

    public abstract void update(long timeMs, double distanceM);
}
