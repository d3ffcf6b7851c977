package com.instabug.library.util.filters;

/** Passes a value through filters in turn: {@code applyOn(v).apply(f).thenGet()}. */
public final class Filters {
    private Filters() {
    }

    public static <T> Chain<T> applyOn(T value) {
        return new Chain<>(value);
    }

    /** Makes a new value from the one it is given. */
    public interface Filter<T> {
        T apply(T value);
    }

    public static final class Chain<T> {
        private T value;

        Chain(T value) {
            this.value = value;
        }

        public Chain<T> apply(Filter<T> filter) {
            // Each filter runs on the result of the one before, in the order they were applied.
            value = filter.apply(value);
            return this;
        }

        public T thenGet() {
            return value;
        }
    }
}
