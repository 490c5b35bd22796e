package com.cyridor.common.data.order.fare;

/**
 * Fare data of an order.
 */
public class OrderFare {
    /** The group a quoted fare belongs to. */
    public static class FareGroup {
        public String id;
    }
}
