package com.cyridor.common.data.tariff;

import com.cyridor.common.data.job.tariff.ExtrasTemplate;
import com.cyridor.common.data.schedule.ScheduleStack;

import java.util.ArrayList;

/**
 * amount_unit: the step fares are rounded down to; extras: the extra charges a fare may carry.
 */
public class TariffOptions {
    public ArrayList<Tariff> tariffs = new ArrayList<>();
    public ScheduleStack schedules = new ScheduleStack();
    public long amount_unit;
    public ArrayList<ExtrasTemplate> extras = new ArrayList<>();
    /** The taxes fare lines name by id. */
    public ArrayList<com.cyridor.common.data.payment.receipt.TransactionLegal.Tax> taxes = new ArrayList<>();
}
