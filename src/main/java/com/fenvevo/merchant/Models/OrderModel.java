package com.fenvevo.merchant.Models;

/** The order being paid: its payment type and the client-side id that tags every request of the transaction. */
public class OrderModel {
    private static OrderModel sInstance;

    private String mClientUniqueTransactionId;
    private int mPaymentType;

    public static synchronized OrderModel Instance() {
        if (sInstance == null) {
            sInstance = new OrderModel();
        }
        return sInstance;
    }

    public String getClientUniqueTransactionId() {
        return mClientUniqueTransactionId;
    }

    public void setClientUniqueTransactionId(String id) {
        mClientUniqueTransactionId = id;
    }

    public int getPaymentType() {
        return mPaymentType;
    }

    public void setPaymentType(int paymentType) {
        mPaymentType = paymentType;
    }
}
