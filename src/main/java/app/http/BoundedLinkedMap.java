/*
 * A LinkedHashMap that drops its eldest entry once an insertion makes it larger than maxEntries.
 */
package app.http;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BoundedLinkedMap<K, V> extends LinkedHashMap<K, V> {

    public final int maxEntries;

    public BoundedLinkedMap(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    @Override
    public boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // LinkedHashMap calls this after each insertion. With the default insertion order, a limit
        // of 50 keeps the 50 most recently added keys.
        return size() > maxEntries;
    }
}
