package com.fenvevo.merchant.util;

import com.fenvevo.merchant.Models.UserModel;
import java.math.BigDecimal;
import java.math.RoundingMode;

/** Net and shown prices: shown = net plus the VAT of [vatId] when the merchant shows prices with VAT. */
public final class MoneyUtils {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private MoneyUtils() {
    }

    public static BigDecimal calculateDisplayPrice(BigDecimal netPrice, int vatId, UserModel user) {
        if (netPrice == null || !user.getServerSetting_IncludingVat()) {
            return netPrice;
        }
        BigDecimal factor = BigDecimal.ONE.add(user.getVatRate(vatId).divide(HUNDRED));
        return netPrice.multiply(factor).setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal calculateNetPrice(BigDecimal displayPrice, int vatId, UserModel user) {
        if (displayPrice == null || !user.getServerSetting_IncludingVat()) {
            return displayPrice;
        }
        BigDecimal factor = BigDecimal.ONE.add(user.getVatRate(vatId).divide(HUNDRED));
        return displayPrice.divide(factor, 8, RoundingMode.HALF_UP);
    }
}
