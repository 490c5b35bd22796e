package com.cyridor.common.data.cobanking;

/**
 * One transaction of the driver's dispatch account (time: unix seconds).
 */
public class AccountTransaction {
    public long time;
    public long amount;
    public String currency;
    public String description;
}
