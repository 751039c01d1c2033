/*
 * Wraps a LinkedHashMap so items are found by key and also read by position in insertion order.
 * Every call goes through one map object, optionally wrapped by Collections.synchronizedMap.
 * valueAt and values lock that same object while they iterate, so a put from another thread cannot
 * break the walk.
 */
package app.util2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map from an id to its item that keeps insertion order, so items can also be read by index.
 * A map shared between threads is built with synchronized = true.
 */
public class IdMap<K, V> {
    /**
     * When synchronized, the wrapper locks on itself, so the blocks below share the lock that
     * single calls already take.
     */
    private final Map<K, V> map;

    public IdMap(boolean synchronize) {
        Map<K, V> items = new LinkedHashMap<K, V>();
        map = synchronize ? Collections.synchronizedMap(items) : items;
    }

    public V get(K key) {
        return map.get(key);
    }

    /**
     * A key already present keeps its index and gets the new value.
     */
    public void put(K key, V value) {
        map.put(key, value);
    }

    public void putAll(Map<? extends K, ? extends V> items) {
        map.putAll(items);
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    /**
     * The value at that insertion index; an index outside 0..size-1 throws.
     */
    public V valueAt(int index) {
        // Walks from the first value: for items a, b, c, index 2 skips a and b and returns c, so
        // the cost grows with the index.
        synchronized (map) {
            if (index < 0 || index >= map.size()) {
                throw new IndexOutOfBoundsException("index " + index + ", size " + map.size());
            }
            Iterator<V> it = map.values().iterator();
            for (int i = 0; i < index; i++) {
                it.next();
            }
            return it.next();
        }
    }

    /**
     * A copy in insertion order; changing it does not touch the map.
     */
    public Collection<V> values() {
        synchronized (map) {
            return new ArrayList<V>(map.values());
        }
    }
}
