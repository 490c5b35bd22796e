package com.cyridor.common.data.payment;

import java.util.ArrayList;
import java.util.List;

/**
 * The payments made for a fare, in one currency.
 */
public class PaymentReport {
    public String currency;
    public List<PaymentEntry> comps = new ArrayList<>();

    /** Sum of the entries' amounts. */
    public static long getSum(PaymentReport report) {
        return getSum(report.comps);
    }

    public static long getSum(List<PaymentEntry> entries) {
        long sum = 0;
        for (PaymentEntry entry : entries) {
            sum += entry.amount;
        }
        return sum;
    }
}
