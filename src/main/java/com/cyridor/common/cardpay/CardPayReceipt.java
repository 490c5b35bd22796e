package com.cyridor.common.cardpay;

/**
 * The receipt of a card payment made through dispatch.
 */
public class CardPayReceipt {
    public static class CompanyDetails {
        public int id;
    }

    public long job_id;
    public long client_id;
    public int driver_id;
    public String token;
    public CompanyDetails company_details = new CompanyDetails();
}
