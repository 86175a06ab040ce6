/*
 * Turns a promise of an optional value into a promise of one of two outcomes.
 */
package com.torronix.enterprise.edgenode;

import java.util.Optional;

import ratpack.exec.Promise;
import ratpack.func.Factory;
import ratpack.func.Function;

public final class OptionalPromises {

    private OptionalPromises() {
    }

    /**
     * For use with Promise.apply: an empty value yields the promise of ifEmpty, a present one the
     * promise of ifPresent for that value.
     */
    public static <T, R> Function<Promise<Optional<T>>, Promise<R>> fold(Factory<? extends Promise<R>> ifEmpty, Function<? super T, ? extends Promise<R>> ifPresent) {
        return promise -> promise.flatMap(value -> value.isPresent() ? ifPresent.apply(value.get()) : ifEmpty.create());
    }
}
