/*
 * Helpers for Ratpack operations.
 */
package com.torronix.enterprise.edgenode;

import java.util.Iterator;
import java.util.function.BooleanSupplier;

import ratpack.exec.Operation;
import ratpack.func.Function;

public final class Operations {

    private Operations() {
    }

    /**
     * Runs the operation of each item in turn, one after the previous completes. Before each item
     * the condition is checked; once it holds, the remaining items are skipped. A failing item
     * operation fails the whole operation.
     */
    public static <T> Operation forEachUntil(BooleanSupplier until, Iterable<T> items, Function<? super T, Operation> operation) {
        return Operation.flatten(() -> next(until, items.iterator(), operation));
    }

    private static <T> Operation next(BooleanSupplier until, Iterator<T> items, Function<? super T, Operation> operation) throws Exception {
        if (!items.hasNext() || until.getAsBoolean()) {
            return Operation.noop();
        }
        return operation.apply(items.next()).next(Operation.flatten(() -> next(until, items, operation)));
    }
}
