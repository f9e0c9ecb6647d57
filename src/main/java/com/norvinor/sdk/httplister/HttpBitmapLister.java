package com.norvinor.sdk.httplister;

import android.graphics.Bitmap;

/**
 * Receives the outcome of HttpRequester.loadBitmap, on the request's worker thread.
 */
public interface HttpBitmapLister {
    /**
     * Views can't be touched here directly; post to the main thread first.
     */
    void Success(Bitmap bitmap);

    void Error(Exception e);
}
