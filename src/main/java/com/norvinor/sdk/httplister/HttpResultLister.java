package com.norvinor.sdk.httplister;

/**
 * Receives the outcome of HttpRequester.post, on the request's worker thread.
 */
public interface HttpResultLister {
    /**
     * result is the reply text, already decrypted unless the debug model is on.
     */
    void Success(int code, String result);

    void Error(Exception e);
}
