// Stand-in for the host platform's XLongLinkedHashMap: an insertion-ordered map keyed by long.
package com.prilavia.lang;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class XLongLinkedHashMap<V> {
    private Map<Long, V> map = new LinkedHashMap<Long, V>();

    /** Makes the map safe for concurrent use; returns this map. */
    public XLongLinkedHashMap<V> shared() {
        map = Collections.synchronizedMap(map);
        return this;
    }

    public V put(long key, V value) {
        return map.put(key, value);
    }

    /** The value for {@code key}, or null. */
    public V get(long key) {
        return map.get(key);
    }

    public V remove(long key) {
        return map.remove(key);
    }
}
