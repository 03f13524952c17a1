package com.sellevex.estorage.tasks;

import android.content.Context;

import com.koushikdutta.ion.Ion;

import java.lang.ref.WeakReference;

public abstract class Task<T> {
    protected int retryCount = 0;
    /**
     * Held weakly, so a pending request does not keep the Context alive.
     */
    protected WeakReference<Context> contextRef;
    protected Callback<T> callback;

    public Task() {

    }

    public Task(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Does nothing once the Context has been collected, or when the task was made without one.
     */
    public void cancel() {
        Context context = contextRef != null ? contextRef.get() : null;
        if (context != null) {
            Ion.getDefault(context).cancelAll();
        }
    }

    public abstract void execute();

    public void setCallback(Callback<T> callback) {
        this.callback = callback;
    }

}
