package cache;

import java.util.HashMap;

/**
 * Values fetched from the server by key, each kept for a while (10 minutes). A request in flight
 * is "pending" (for 30 s at most, so a lost answer does not block a new try); after 3 failed
 * attempts a key is "exhausted" and not asked again until clear().
 */
public class TimedCache<K, V> {
    static final long LIFETIME = 10 * 60 * 1000L;
    static final long PENDING = 30 * 1000L;
    static final int MAX_ATTEMPTS = 3;

    private static class Entry<V> {
        V value;
        long storedAt;
        long attemptAt;
        int attempts;
    }

    private final HashMap<K, Entry<V>> entries = new HashMap<>();

    private Entry<V> entry(K key) {
        Entry<V> e = entries.get(key);
        if (e == null) {
            e = new Entry<>();
            entries.put(key, e);
        }
        return e;
    }

    public synchronized V get(K key) {
        Entry<V> e = entries.get(key);
        if (e == null || e.value == null) {
            return null;
        }
        if (System.currentTimeMillis() - e.storedAt > LIFETIME) {
            e.value = null;
            return null;
        }
        return e.value;
    }

    public synchronized void put(K key, V value) {
        Entry<V> e = entry(key);
        e.value = value;
        e.storedAt = System.currentTimeMillis();
        e.attempts = 0;
        e.attemptAt = 0;
    }

    public synchronized void registerAttempt(K key) {
        Entry<V> e = entry(key);
        e.attempts++;
        e.attemptAt = System.currentTimeMillis();
    }

    public synchronized boolean isPending(K key) {
        Entry<V> e = entries.get(key);
        return e != null && e.attemptAt != 0 && System.currentTimeMillis() - e.attemptAt < PENDING;
    }

    public synchronized boolean isExhausted(K key) {
        Entry<V> e = entries.get(key);
        return e != null && e.attempts >= MAX_ATTEMPTS;
    }

    public synchronized void clear() {
        entries.clear();
    }
}
