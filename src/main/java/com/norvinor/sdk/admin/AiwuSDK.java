package com.norvinor.sdk.admin;

import android.content.Context;

import com.norvinor.sdk.presenter.ServerAddressPresenter;

/**
 * What a host app calls: init before the first request, and setDebugModel.
 */
public class AiwuSDK {
    private static Context applicationContext = null;
    private static boolean debugModel = false;

    /**
     * Keeps the application context and starts the lookup of the backup server addresses.
     */
    public static void init(Context context) {
        // The application context, not the caller's, so this static field keeps no Activity alive.
        applicationContext = context.getApplicationContext();
        // The lookup answers on a worker thread; until it does, no backup address is kept.
        ServerAddressPresenter.getInstance().requestServerAddress();
    }

    /**
     * Null until init has run.
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setDebugModel(boolean debug) {
        debugModel = debug;
    }

    public static boolean getDebugModel() {
        return debugModel;
    }
}
