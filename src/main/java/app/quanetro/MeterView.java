/*
 * Implemented by CoreMeterAdapter, which reads a live model, and StateBackedMeter, which reads a
 * stored CoreMeterState. Callers can show fare, time, distance, mode and tariff details from
 * either source.
 */
package app.quanetro;

import com.cyridor.common.quanetro.core.CoreMeterState;

import tariff.FareTariff;

/**
 * Read-only view of a quanetro. Fares are long values, and distances are in kilometres.
 */
public interface MeterView {

    CoreMeterState.Mode getMode();

    String getCurrency();

    boolean isAttached();

    String getTariffCode();

    long getPaidWaitTime();

    long getTotalFare();

    /**
     * Can exceed getTotalFare when the implementation applies a minimum price.
     */
    long getChargeableFare();

    CoreMeterState.MovementType getMovement();

    long getWaitFare();

    CoreMeterState getState();

    double getPauseDistanceKm();

    long getStartTime();

    long getTotalWaitTime();

    FareTariff getTariff();

    long getPauseTime();

    double getRunDistanceKm();

    String getPriceFormat();

    long getMovingFare();

    long getTrafficFare();

    String getTariffName();

    int getTariffId();

    double getWaitDistanceKm();
}
