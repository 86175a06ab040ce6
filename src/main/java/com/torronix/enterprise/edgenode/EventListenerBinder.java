/*
 * Registers a Guice-bound listener for one event type. The listener's handling method is its
 * public method that takes the event and returns a Ratpack Operation (such as
 * PeersDiscoveredEvent.Listener.onPeersDiscovered); EventPublisher calls it for each event of that
 * type.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Binder;
import com.google.inject.Provider;
import com.google.inject.multibindings.Multibinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import ratpack.exec.Operation;

public final class EventListenerBinder {

    private EventListenerBinder() {
    }

    public static void bind(Binder binder, Class<?> eventType, Class<?> listenerType) {
        List<Method> handlers = Arrays.stream(listenerType.getMethods())
            .filter(method -> method.getParameterCount() == 1
                && method.getParameterTypes()[0].isAssignableFrom(eventType)
                && method.getReturnType() == Operation.class)
            .toList();
        if (handlers.size() != 1) {
            binder.addError("%s needs exactly one public method taking %s and returning Operation, found %s", listenerType, eventType, handlers);
            return;
        }
        Multibinder.newSetBinder(binder, Delivery.class).addBinding()
            .toInstance(new Delivery(eventType, handlers.getFirst(), binder.getProvider(listenerType)));
    }

    /**
     * One listener of one event type.
     */
    record Delivery(Class<?> eventType, Method handler, Provider<?> listener) {

        Operation deliver(Object event) throws Exception {
            try {
                return (Operation) handler.invoke(listener.get(), event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Error error) {
                    throw error;
                }
                throw (Exception) e.getCause();
            }
        }
    }
}
