package com.cyridor.common.quanetro.driver;

/**
 * Location accuracy (metres) of the fixes a trip used and of those it left out.
 */
public class AccuracyStats {
    public static class Stats {
        public double min = Double.MAX_VALUE;
        public double max;
        public double average;
        public int count;
    }

    public Stats included;
    public Stats excluded;
    public int no_accuracy_count;
}
