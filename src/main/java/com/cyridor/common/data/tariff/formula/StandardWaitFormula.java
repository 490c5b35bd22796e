package com.cyridor.common.data.tariff.formula;

/**
 * Paid waiting: mUnitPrice for every whole mUnitLength seconds.
 */
public class StandardWaitFormula extends TariffFormula {
    public double mUnitPrice;
    public long mUnitLength;

    /** The price of seconds of paid waiting: whole units only. */
    public double getWaitPrice(int seconds) {
        return mUnitLength > 0 ? (seconds / mUnitLength) * mUnitPrice : 0;
    }
}
