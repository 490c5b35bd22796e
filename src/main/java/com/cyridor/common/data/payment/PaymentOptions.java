package com.cyridor.common.data.payment;

import java.util.HashMap;

/**
 * The company's settings per payment type (key: the type code).
 */
public class PaymentOptions {
    public static class TypeSetting {
        public boolean hide_fare;
        public boolean allow_zero;
        /** Offered to the driver as a payment choice. */
        public boolean choice;
        public String extra;

        public String getExtra() {
            return extra;
        }
    }

    public HashMap<Integer, TypeSetting> types = new HashMap<>();
    /** The currency the meters show fares in. */
    public String currency;
}
