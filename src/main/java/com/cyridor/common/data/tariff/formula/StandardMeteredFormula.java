package com.cyridor.common.data.tariff.formula;

import com.cyridor.common.data.tariff.formula.components.DistanceRate;
import com.cyridor.common.data.tariff.formula.components.TimeRate;

import java.util.ArrayList;

/**
 * Start price covering the initial distance, then distance rates while moving and the time rate
 * below the free-traffic speed (km/h). Prices are in currency units, distances in metres.
 */
public class StandardMeteredFormula extends TariffFormula {
    public double mInitialPrice;
    public float mInitialDistance;
    public ArrayList<DistanceRate> mDistanceRates = new ArrayList<>();
    public TimeRate mTimeRate = new TimeRate();
    public double mFreeTraffic;
    public double mMinimumPrice;

    public StandardMeteredFormula copy() {
        StandardMeteredFormula c = new StandardMeteredFormula();
        c.mInitialPrice = mInitialPrice;
        c.mInitialDistance = mInitialDistance;
        for (DistanceRate r : mDistanceRates) {
            DistanceRate d = new DistanceRate();
            d.mRate = r.mRate;
            d.mPerDistance = r.mPerDistance;
            d.mForDistance = r.mForDistance;
            c.mDistanceRates.add(d);
        }
        c.mTimeRate.mRate = mTimeRate.mRate;
        c.mTimeRate.mPerTime = mTimeRate.mPerTime;
        c.mFreeTraffic = mFreeTraffic;
        c.mMinimumPrice = mMinimumPrice;
        return c;
    }
}
