/*
 * Maps a card brand name to a ColorRes value by exact, case-sensitive match.
 */
package com.torlatro.sdk.feature.cardreader.ui.util;

import cardreader.feature.ColorRes;

public final class CardBrandMapper {
    public static final int toCardBrand(String brandName) {
        if (brandName != null) {
            switch (brandName) {
                case "AMERICAN_EXPRESS":
                    return ColorRes.americanExpress;
                case "CARNET":
                    return ColorRes.carnet;
                case "DINERS":
                    return ColorRes.diners;
                case "VISA_ELECTRON":
                    return ColorRes.visaElectron;
                case "ELO":
                // The three ELO names share one color.
                case "ELO_CREDIT":
                case "ELO_DEBIT":
                    return ColorRes.elo;
                case "JCB":
                    return ColorRes.jcb;
                case "MAESTRO":
                    return ColorRes.maestro;
                case "MASTERCARD":
                    return ColorRes.mastercard;
                case "UNION_PAY":
                    return ColorRes.unionPay;
                case "VISA":
                    return ColorRes.visa;
                case "V_PAY":
                    return ColorRes.vPay;
                // UNKNOWN, null and any name not listed all fall through to unknownBrand. For
                // example, "visa" in lower case gives unknownBrand, not visa.
                case "UNKNOWN":
                    break;
            }
        }
        return ColorRes.unknownBrand;
    }
}
