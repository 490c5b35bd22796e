package com.cyridor.common.data.tariff.formula.components;

/**
 * mRate is charged for every whole mPerDistance metres, over the next mForDistance metres
 * (0: the rest of the trip).
 */
public class DistanceRate {
    public double mRate;
    public float mPerDistance;
    public float mForDistance;
}
