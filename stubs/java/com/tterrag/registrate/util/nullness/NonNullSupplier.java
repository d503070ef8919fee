// Stand-in for Registrate's NonNullSupplier: a Supplier that never returns null, with a memoizing lazy().
package com.tterrag.registrate.util.nullness;

import java.util.Objects;
import java.util.function.Supplier;

@FunctionalInterface
public interface NonNullSupplier<T> extends Supplier<T> {
    @Override
    T get();

    /** Calls the supplier once, on first get(), and keeps the result. */
    static <T> NonNullSupplier<T> lazy(Supplier<T> supplier) {
        return new NonNullSupplier<>() {
            private T value;

            @Override
            public synchronized T get() {
                if (value == null) value = Objects.requireNonNull(supplier.get(), "Supplier returned null");
                return value;
            }
        };
    }
}
