package com.cyridor.common.quanetro.core;

import com.cyridor.common.quanetro.driver.AccuracyStats;

/**
 * The meter's counters as sent with a fare receipt.
 */
public class MeterReport {
    public static class Meta {
        public AccuracyStats accuracy_stats;
    }

    public CoreMeterState state;
    public String mode;
    public String tariff;
    public String units;
    public Meta meta = new Meta();
}
