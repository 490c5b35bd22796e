package com.cyridor.driver.payment.data;

import com.cyridor.common.quanetro.core.CoreMeterState;

import java.util.ArrayList;

/**
 * The cashier's state of one job's payment, saved as JSON between screens: the job, tariff,
 * currency and distance units, the meter reading it started from, and one status per client.
 */
public class CashierPaymentState {
    /** Where a client's payment stands; DONE once it is paid and reported. */
    public enum CashierPaymentStage {
        FARE_EDIT,
        PAYMENT,
        DONE
    }

    public long jobId;
    public String tariff_id;
    public String currency;
    public String units;
    public CoreMeterState coreMeterState;
    public String meterMode;
    public boolean allowZeroCompanySetting;
    public ArrayList<ClientPaymentStatus> paymentStatuses = new ArrayList<>();
}
