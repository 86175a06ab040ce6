/*
 * Creates empty SubscriptionHolders.
 */
package com.torronix.enterprise.edgenode;

public final class SubscriptionHolders {

    private SubscriptionHolders() {
    }

    /**
     * Each call gives a new holder with nothing held, so get throws until set is called.
     */
    public static <T> SubscriptionHolder<T> create() {
        return new SubscriptionHolder<>();
    }
}
