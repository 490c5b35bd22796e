package com.cyridor.common.data.payment.receipt;

/**
 * The company data printed on receipts.
 */
public class CompanyDetails {
    public long discount;
}
