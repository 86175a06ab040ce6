/*
 * Helpers for Ratpack promises of optional values.
 */
package com.torronix.enterprise.edgenode;

import java.util.Optional;

import ratpack.exec.Promise;
import ratpack.func.Function;

public final class Promises {

    private Promises() {
    }

    public static <T> Promise<Optional<T>> empty() {
        return Promise.value(Optional.empty());
    }

    /**
     * Applies the mapper to a present value and wraps its result; an empty value stays empty.
     */
    public static <T, O> Function<Promise<Optional<T>>, Promise<Optional<O>>> flatMapPresent(Function<? super T, ? extends Promise<O>> mapper) {
        return promise -> promise.flatMap(value -> value.isPresent() ? mapper.apply(value.get()).map(Optional::of) : empty());
    }
}
