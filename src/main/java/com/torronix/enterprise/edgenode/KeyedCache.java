/*
 * A concurrent set of items, told apart by the key that a function takes from each; adding an
 * item whose key is present replaces the item.
 */
package com.torronix.enterprise.edgenode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class KeyedCache<T> {

    private final Map<Object, T> items = new ConcurrentHashMap<>();
    private final Function<? super T, ?> keyOf;

    public KeyedCache(Function<? super T, ?> keyOf) {
        this.keyOf = keyOf;
    }

    public boolean contains(T item) {
        return items.containsKey(keyOf.apply(item));
    }

    /** Whether the item's key was new. */
    public boolean add(T item) {
        return items.put(keyOf.apply(item), item) == null;
    }

    public boolean remove(T item) {
        return items.remove(keyOf.apply(item)) != null;
    }

    public void clear() {
        items.clear();
    }
}
