// Stand-in for DataFixerUpper's DataResult: a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    static <R> DataResult<R> success(R result) { return new Success<>(result); }

    static <R> DataResult<R> error(Supplier<String> message) { return new Error<>(message); }

    Optional<R> result();

    Optional<Error<R>> error();

    default boolean isError() { return this instanceof Error; }

    default R getOrThrow() {
        if (this instanceof Success<R> s) return s.value();
        throw new IllegalStateException(((Error<R>) this).message());
    }

    @SuppressWarnings("unchecked")
    default <R2> DataResult<R2> map(Function<? super R, ? extends R2> f) {
        return this instanceof Success<R> s ? success(f.apply(s.value())) : (DataResult<R2>) this;
    }

    @SuppressWarnings("unchecked")
    default <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> f) {
        return this instanceof Success<R> s ? f.apply(s.value()) : (DataResult<R2>) this;
    }

    record Success<R>(R value) implements DataResult<R> {
        @Override public Optional<R> result() { return Optional.ofNullable(value); }
        @Override public Optional<Error<R>> error() { return Optional.empty(); }
    }

    /**
     * Carries only a message supplier; DataFixerUpper's error also holds an optional partial
     * result and a lifecycle, so map and flatMap here pass errors through unchanged.
     */
    record Error<R>(Supplier<String> messageSupplier) implements DataResult<R> {
        public String message() { return messageSupplier.get(); }
        @Override public Optional<R> result() { return Optional.empty(); }
        @Override public Optional<Error<R>> error() { return Optional.of(this); }
        @Override public String toString() { return "DataResult.Error[" + message() + "]"; }
    }
}
