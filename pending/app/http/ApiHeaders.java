package app.http;

import java.util.List;

import lang.Pair2;

import collections.CollectionUtils;

public final class ApiHeaders {
    /**
     * Sent as the default headers when mask bit 0x4 selects them.
     */
    private static final List<Pair2<String, String>> headers = CollectionUtils.listOf(new Pair2<>("API-Version", "22"));

    public static List<Pair2<String, String>> getHeaders() {
        return headers;
    }
}
