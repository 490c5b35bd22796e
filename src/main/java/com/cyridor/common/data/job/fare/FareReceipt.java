package com.cyridor.common.data.job.fare;

import com.cyridor.common.data.payment.PaymentReport;
import com.cyridor.common.data.payment.receipt.CompanyDetails;
import com.cyridor.common.data.workshift.TraceData;
import com.cyridor.common.quanetro.core.MeterReport;

/**
 * The receipt of a finished job's fare and payment, sent to the dispatch server: when (server
 * time, ms), the client's fare and payments, and meta data (the route driven, the meter report,
 * the company's details).
 */
public class FareReceipt {
    public long job_id;
    public long order_id;
    public long ts;
    public Fare fare;
    public PaymentReport payment;
    public Meta meta;

    public static class Meta {
        public TraceData.RouteSegment route;
        public MeterReport meter_report;
        public CompanyDetails company;
    }
}
