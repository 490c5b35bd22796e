package com.cyridor.common.data.tariff.formula.components;

/**
 * mRate is charged per mPerTime seconds.
 */
public class TimeRate {
    public double mRate;
    public double mPerTime;
}
