package cern.nxcals.common.utils;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

/**
 * Computes its value once, on the first call to get(), and returns the same value afterwards.
 */
@RequiredArgsConstructor
public class Lazy<T> implements Supplier<T> {
    private final Supplier<T> supplier;
    private volatile T value;

    @Override
    public T get() {
        if (value == null) {
            synchronized (this) {
                if (value == null) {
                    value = supplier.get();
                }
            }
        }
        return value;
    }
}
