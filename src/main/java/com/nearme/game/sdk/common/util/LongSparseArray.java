package com.nearme.game.sdk.common.util;

import java.util.HashMap;
import java.util.Map;

/** Values by long key, safe across the request threads and the main thread */
public class LongSparseArray<T> {
    /**
     * Each call locks on this object. A get followed by a remove is two separate locked steps.
     */
    private final Map<Long, T> values = new HashMap<Long, T>();

    public synchronized void put(long key, T value) {
        values.put(key, value);
    }

    public synchronized T get(long key) {
        // Null when the key is absent.
        return values.get(key);
    }

    public synchronized void remove(long key) {
        values.remove(key);
    }

    public synchronized void clear() {
        values.clear();
    }
}
