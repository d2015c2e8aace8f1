// Stand-in for Play Core's Task, already successful: addOnSuccessListener calls the listener at once.
package com.google.android.play.core.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public void addOnSuccessListener(OnSuccessListener<T> listener) {
        listener.onSuccess(result);
    }
}
