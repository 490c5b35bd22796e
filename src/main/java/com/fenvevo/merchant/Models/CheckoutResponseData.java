package com.fenvevo.merchant.Models;

/** The checkout the backend opened: the app that runs it, its id and the key to encrypt card data with. */
public class CheckoutResponseData {
    private String mApp;
    private String mId;
    private String mPublicKey;

    public String getApp() {
        return mApp;
    }

    public void setApp(String app) {
        mApp = app;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public void setPublicKey(String publicKey) {
        mPublicKey = publicKey;
    }
}
