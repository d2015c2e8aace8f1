// Stand-in for Google Play services' Task, already complete: addOnCompleteListener calls the listener at once.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public void addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * On failure this gives the stored result; Google's Task throws RuntimeExecutionException.
     */
    public T getResult() {
        return result;
    }
}
