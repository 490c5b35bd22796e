package com.cyridor.geo.data;

/**
 * Who asks the maps proxy: the client, the feature (version) and the company whose cache is used.
 * Sent as JSON with each maps request.
 */
public class MapsProxyMeta {
    public String client;
    public String version;
    public int cache_key;

    public static MapsProxyMeta build(String client, String version, int cacheKey) {
        MapsProxyMeta meta = new MapsProxyMeta();
        meta.client = client;
        meta.version = version;
        meta.cache_key = cacheKey;
        return meta;
    }
}
