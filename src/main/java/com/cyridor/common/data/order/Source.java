package com.cyridor.common.data.order;

/**
 * Where an order came from, by its code (the position in this list).
 */
public enum Source {
    dispatch, street, web, mobile, reception;

    /** The source with this code; unknown codes count as dispatch. */
    public static Source getSource(int code) {
        Source[] all = values();
        return code >= 0 && code < all.length ? all[code] : dispatch;
    }
}
