package com.sellevex.estorage.tasks;

public interface Callback<T> {
    /**
     * The first argument carries message text or null, whatever its name says. e carries a failure
     * and result the payload.
     */
    void onResult(String success, Exception e, T result);
}
