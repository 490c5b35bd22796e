/*
 * Holds the fixed extra HTTP headers, a single API-Version pair. NetworkClientFactory uses them
 * when the headers argument is defaulted.
 */
package app.http;

import java.util.List;

import kotlin.Pair;


public final class ApiHeaders {
    /**
     * singletonList is immutable, so callers cannot change the shared list.
     */
    private static final List<Pair<String, String>> headers = java.util.Collections.singletonList(new Pair<>("API-Version", "22"));

    public static List<Pair<String, String>> getHeaders() {
        return headers;
    }
}
