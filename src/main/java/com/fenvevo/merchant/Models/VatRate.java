package com.fenvevo.merchant.Models;

import java.math.BigDecimal;

/** A VAT rate of the merchant's account (rate in percent). */
public class VatRate {
    private Integer id;
    private String description;
    private BigDecimal rate;

    public VatRate() {
    }

    public VatRate(Integer id, String description, BigDecimal rate) {
        this.id = id;
        this.description = description;
        this.rate = rate;
    }

    public Integer getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public BigDecimal getRate() {
        return rate;
    }
}
