package com.sellevex.estorage.tasks;

public interface Callback<T> {
    /**
     * message carries message text or null, e a failure and result the payload.
     */
    void onResult(String message, Exception e, T result);
}
