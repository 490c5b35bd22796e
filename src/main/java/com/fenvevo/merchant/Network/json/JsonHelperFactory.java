package com.fenvevo.merchant.Network.json;

/** Hands out the one JSON parser the merchant library uses. */
public final class JsonHelperFactory {
    private static JsonHelper sParser;

    private JsonHelperFactory() {
    }

    public static synchronized JsonHelper getParser() {
        if (sParser == null) {
            sParser = new GsonHelper();
        }
        return sParser;
    }
}
