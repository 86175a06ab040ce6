/*
 * Holds at most one value, such as the subscription of a running stream, so another thread can
 * cancel it.
 */
package com.torronix.enterprise.edgenode;

import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReference;

public final class SubscriptionHolder<T> {

    private final AtomicReference<T> value = new AtomicReference<>();

    SubscriptionHolder() {
    }

    public void set(T subscription) {
        value.set(subscription);
    }

    public void clear() {
        value.set(null);
    }

    public boolean isPresent() {
        return value.get() != null;
    }

    public T get() {
        T held = value.get();
        if (held == null) {
            throw new NoSuchElementException("Nothing held");
        }
        return held;
    }
}
