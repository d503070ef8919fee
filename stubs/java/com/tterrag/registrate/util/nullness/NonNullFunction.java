// Stand-in for Registrate's NonNullFunction: a Function whose result is never null.
package com.tterrag.registrate.util.nullness;

@FunctionalInterface
public interface NonNullFunction<T, R> {
    R apply(T t);
}
