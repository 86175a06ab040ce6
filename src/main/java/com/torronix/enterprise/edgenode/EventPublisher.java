/*
 * Hands an event to every listener bound for its type through EventListenerBinder. The
 * listeners' operations run one after the other; the first failure fails the publication.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;

import ratpack.exec.Operation;

@Singleton
public class EventPublisher {

    private final Set<EventListenerBinder.Delivery> deliveries;

    @Inject
    public EventPublisher(Set<EventListenerBinder.Delivery> deliveries) {
        this.deliveries = deliveries;
    }

    public Operation publish(Object event) {
        var listeners = deliveries.stream().filter(delivery -> delivery.eventType().isInstance(event)).toList();
        return Operations.forEachUntil(() -> false, listeners, delivery -> delivery.deliver(event));
    }
}
