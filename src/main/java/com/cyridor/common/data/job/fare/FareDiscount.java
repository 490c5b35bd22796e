package com.cyridor.common.data.job.fare;

/**
 * A discount on a fare and the stage it applies at (pos: at the point of sale).
 */
public class FareDiscount {
    public enum ApplyStage {
        pos, billing
    }

    public ApplyStage apply_stage = ApplyStage.pos;
    /** The share taken off, in percent (10 is 10%). */
    public double rate;

    public ApplyStage getApplyStage() {
        return apply_stage;
    }

    public double getRate() {
        return rate;
    }
}
