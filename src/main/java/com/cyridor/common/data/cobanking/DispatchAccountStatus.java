package com.cyridor.common.data.cobanking;

/**
 * The driver's dispatch (co-banking) account: balance and how it stands.
 */
public class DispatchAccountStatus {
    public enum Status {
        not_set, ok, low_funds, overdraw, blocked
    }

    public static class Account {
        public String currency;
        public long balance;
    }

    public Status status = Status.not_set;
    public Account account = new Account();
}
