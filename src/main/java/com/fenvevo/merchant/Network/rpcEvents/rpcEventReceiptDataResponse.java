package com.fenvevo.merchant.Network.rpcEvents;

/** A response that carries what a receipt needs: merchant and transaction codes. */
public interface rpcEventReceiptDataResponse {
    String getMerchantCode();

    String getServerTransactionId();

    String getTransactionCode();
}
