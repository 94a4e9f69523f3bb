// Stand-in for the unserved com.atlassian.workcontext library: only the members this project calls.
package com.atlassian.workcontext.api;

import com.atlassian.workcontext.exception.WorkContextException;

import java.util.function.Supplier;

/**
 * Holds one value per thread of execution. Each thread starts from the supplier's initial value.
 */
public class WorkContextLocal<T> {

    private final ThreadLocal<T> values;

    public WorkContextLocal(final Supplier<T> initialValue) {
        this.values = ThreadLocal.withInitial(initialValue);
    }

    public T get() throws WorkContextException {
        return values.get();
    }

    public void set(final T value) {
        values.set(value);
    }
}
