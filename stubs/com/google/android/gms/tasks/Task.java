/* Stand-in for Google Play services (not served here, and needing Google Play on the device). */
package com.google.android.gms.tasks;

import android.app.Activity;

/** A finished task: it holds a result or an exception and calls the matching listeners at once. */
public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /**
     * Ignores the activity and runs the listener at once, unlike Play services.
     */
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        if (exception == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        if (exception != null) listener.onFailure(exception);
        return this;
    }
}
