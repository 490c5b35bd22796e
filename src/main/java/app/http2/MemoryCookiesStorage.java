/*
 * Keeps StoredCookie lists in memory per host for the CookiesStorage contract, in insertion order.
 */
package app.http2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import http.CookiesStorage;
import http.StoredCookie;

public final class MemoryCookiesStorage implements CookiesStorage {
    private final Map<String, List<StoredCookie>> cache = new LinkedHashMap();

    @Override
    public List<StoredCookie> get(String host) {
        List<StoredCookie> entries = cache.get(host);
        // An unknown host yields CollectionsKt.emptyList() rather than null.
        return entries == null ? CollectionsKt.emptyList() : entries;
    }

    @Override
    public void put(String host, List<StoredCookie> entries) {
        // A later put for the same host overwrites the earlier list entirely instead of adding to
        // it.
        cache.put(host, entries);
    }
}
