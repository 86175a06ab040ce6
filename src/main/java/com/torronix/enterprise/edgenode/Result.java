/*
 * The outcome of parsing or validating input: either a value or an error, such as a message for
 * the client. value() on a failure and error() on a success throw IllegalStateException.
 */
package com.torronix.enterprise.edgenode;

import java.util.Objects;

public final class Result<T, E> {

    private final @Nullable T value;
    private final @Nullable E error;

    private Result(@Nullable T value, @Nullable E error) {
        this.value = value;
        this.error = error;
    }

    public static <T, E> Result<T, E> success(T value) {
        return new Result<>(value, null);
    }

    public static <T, E> Result<T, E> failure(E error) {
        return new Result<>(null, Objects.requireNonNull(error));
    }

    public boolean isFailure() {
        return error != null;
    }

    public T value() {
        if (isFailure()) {
            throw new IllegalStateException("A failure has no value: " + error);
        }
        return value;
    }

    public E error() {
        if (!isFailure()) {
            throw new IllegalStateException("A success has no error");
        }
        return error;
    }
}
