package com.cyridor.common.data.tariff.formula;

/**
 * Paid waiting: mUnitPrice for every whole mUnitLength seconds.
 */
public class StandardWaitFormula extends TariffFormula {
    public double mUnitPrice;
    public long mUnitLength;
}
