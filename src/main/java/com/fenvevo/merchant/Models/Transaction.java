package com.fenvevo.merchant.Models;

/** A payment transaction as the backend reports it. */
public class Transaction {
    private String transactionCode;
    private String amount;
    private String currency;
    private TransactionStatus status;

    public String getTransactionCode() {
        return transactionCode;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public TransactionStatus getStatus() {
        return status;
    }
}
