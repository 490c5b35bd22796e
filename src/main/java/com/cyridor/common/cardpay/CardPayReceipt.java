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
    public ChargeDetails charge_details = new ChargeDetails();

    /** What was charged: the fare (base) and extra amounts, their total, currency and the card. */
    public static class ChargeDetails {
        public long base_amount;
        public long extra_amount;
        public long total_amount;
        public String currency = "";
        public String masked_card = "";
    }
}
