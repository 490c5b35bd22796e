package com.cyridor.common.cardpay;

/**
 * The state of a card payment requested through dispatch.
 */
public class CardPayState {
    public long job_id;
    public long client_id;
    public int company_id;
    public int driver_id;
    public long timestamp;
    public int status;
}
