package com.cyridor.common.data.job.extra;

import com.cyridor.common.data.payment.instruction.PaymentInstruction;

import java.util.ArrayList;
import java.util.List;

/**
 * How a job's client pays: the payment instructions the booking carries.
 */
public class ClientPaymentInfo {
    public static class PayInfo {
        public List<PaymentInstruction> instructions = new ArrayList<>();
    }

    public long client_id;
    public PayInfo pay_info = new PayInfo();
    public List<PaymentInstruction> instructions = new ArrayList<>();
}
