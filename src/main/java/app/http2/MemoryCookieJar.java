/*
 * Keeps OkHttp cookies in memory, keyed by host name only, so every path and port on a host shares
 * one list.
 */
package app.http2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class MemoryCookieJar implements CookieJar {
    private final Map<String, List<Cookie>> cookies = new LinkedHashMap();

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // Replaces the whole list for the host instead of merging, so cookies not sent again in
        // this response are dropped.
        this.cookies.put(url.host(), cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = this.cookies.get(url.host());
        if (cookies == null) {
            // An unknown host gets a fresh empty list and nothing is stored.
            cookies = new ArrayList();
        }
        return cookies;
    }
}
