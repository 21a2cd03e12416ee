package com.android.internal.util;

/** Stands in for the platform's hidden predicate interface. */
public interface Predicate<T> {

    boolean apply(T t);
}
