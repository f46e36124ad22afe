// Stand-in for Google Play services' Task: a result or a failure, handed to its listeners on the
// main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public boolean isSuccessful() { return exception == null; }

    public Exception getException() { return exception; }

    /**
     * A failed task gives its result here, where Play services would throw.
     */
    public T getResult() { return result; }
}
