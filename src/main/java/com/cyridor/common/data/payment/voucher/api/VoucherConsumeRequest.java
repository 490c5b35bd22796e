package com.cyridor.common.data.payment.voucher.api;

/**
 * Redeems a voucher against a job's fare.
 */
public class VoucherConsumeRequest {
    public long voucher_id;
    public long job_id;
    public long order_id;
    public long amount;
}
