// Stand-in for Google Play services tasks (no Play services here): an already completed task.
package com.google.android.gms.tasks;

import android.app.Activity;

/** Completed when made: successful with a result, failed with none; listeners are told at once. */
public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return result != null;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    /** The task is complete, so the listener runs now while the activity is still there. */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }
}
