/*
 * Hands out a list's elements in order through an internal cursor. Once the list is exhausted it
 * returns a default, either the one passed to the call or the one given at construction. A null
 * list counts as empty. The converter overloads pass the value or the default through a function.
 */
package com.prinorix.utils;

import java.util.Collections;
import java.util.List;

import java8.util.function.Function;

public class ListUnpacker<T> {
    private final List<T> values;
    private final T defaultValue;
    /**
     * Advances only when an element is consumed. Returning a default leaves it unchanged.
     */
    private int index = 0;

    public ListUnpacker(List<T> values, T defaultValue) {
        this.values = values == null ? Collections.<T>emptyList() : values;
        this.defaultValue = defaultValue;
    }

    public ListUnpacker(List<T> values) {
        this(values, null);
    }

    /**
     * For the list [a, b], successive calls return a, then b, then defaultValue on every later
     * call.
     */
    public T nextValue(T defaultValue) {
        final T value;

        if (values.size() > index) {
            value = values.get(index++);
        } else {
            value = defaultValue;
        }

        return value;
    }

    public <R> R nextValue(T defaultValue, Function<T, R> converter) {
        T value = nextValue(defaultValue);

        // The converter also receives the default, which is null for the one-argument constructor,
        // so it must accept that value.
        return converter.apply(value);
    }

    public <R> R nextValue(Function<T, R> converter) {
        return nextValue(defaultValue, converter);
    }

    public T nextValue() {
        return nextValue(defaultValue);
    }
}
