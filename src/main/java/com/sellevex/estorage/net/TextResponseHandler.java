/*
 * Adapts the library's text handler to two simpler callbacks, dropping the status code and the
 * headers.
 */
package com.sellevex.estorage.net;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Text reply handler of the app's requests: hands the body of a reply, or the failure with
 * whatever body came with it, to the two methods callers write.
 */
public abstract class TextResponseHandler extends TextHttpResponseHandler {

    public abstract void onTextSuccess(String response);

    public abstract void onTextFailure(Throwable error, String response);

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        onTextSuccess(responseString);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // The status code is not passed on, so a subclass tells failures apart only by the
        // throwable and the body.
        onTextFailure(throwable, responseString);
    }
}
