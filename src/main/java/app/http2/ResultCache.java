package app.http2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import http.CacheEntry;
import http.ResponseCache;

/**
 * Entries are keyed by host, and put replaces the whole list for that host.
 */
public final class ResultCache implements ResponseCache {
    private final Map<String, List<CacheEntry>> cache = new LinkedHashMap();

    @Override
    public List<CacheEntry> get(String host) {
        List<CacheEntry> entries = cache.get(host);
        // An unknown host yields CollectionsKt.emptyList() rather than null.
        return entries == null ? CollectionsKt.emptyList() : entries;
    }

    @Override
    public void put(String host, List<CacheEntry> entries) {
        cache.put(host, entries);
    }
}
