// Stand-in for com.gu:option (Option), which the registry does not serve; the directory chooser
// library (net.rdrei.android.dirchooser) keeps its listener in one. Only the members it calls.
package com.gu.option;

import java.util.NoSuchElementException;

public final class Option<T> {

    private static final Option<?> NONE = new Option<>(null);

    private final T mValue;

    private Option(T value) {
        mValue = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new NullPointerException("some(null)");
        }
        return new Option<>(value);
    }

    /** None for null, otherwise some(value). */
    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    public T get() {
        if (mValue == null) {
            throw new NoSuchElementException("none.get()");
        }
        return mValue;
    }

    /** Runs the function on the value when there is one. */
    public void foreach(UnitFunction<? super T> function) {
        if (mValue != null) {
            function.apply(mValue);
        }
    }
}
