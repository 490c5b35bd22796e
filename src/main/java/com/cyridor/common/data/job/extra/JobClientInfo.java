package com.cyridor.common.data.job.extra;

/**
 * A passenger (client) of a job.
 */
public class JobClientInfo {
    public long client_id;
    public String name;
    public String phone;
    public ClientPaymentInfo pay_info;
}
