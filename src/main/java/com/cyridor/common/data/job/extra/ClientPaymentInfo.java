package com.cyridor.common.data.job.extra;

import com.cyridor.common.data.payment.instruction.PaymentInstruction;

import java.util.ArrayList;
import java.util.List;

/**
 * How a job's client pays: the payment instructions the booking carries.
 */
public class ClientPaymentInfo {
    public long client_id;
    public List<PaymentInstruction> instructions = new ArrayList<>();
}
