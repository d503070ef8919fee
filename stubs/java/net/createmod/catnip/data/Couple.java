// Stand-in for Catnip's Couple: a mutable pair of two values of one type, picked by a boolean.
package net.createmod.catnip.data;

import java.util.function.Supplier;

public class Couple<T> {
    private T first;
    private T second;

    protected Couple(T first, T second) {
        this.first = first;
        this.second = second;
    }

    public static <T> Couple<T> create(Supplier<T> factory) {
        return new Couple<>(factory.get(), factory.get());
    }

    public T getFirst() {
        return first;
    }

    public T getSecond() {
        return second;
    }

    public T get(boolean first) {
        return first ? this.first : second;
    }

    public void set(boolean first, T value) {
        if (first)
            this.first = value;
        else
            second = value;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
