package com.fenvevo.merchant.Models;

/** The merchant account details the backend returns for user.get_details. */
public class UserDetails {
    private String username;
    private String merchantCode;
    private String currency;

    public String getUsername() {
        return username;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public String getCurrency() {
        return currency;
    }
}
