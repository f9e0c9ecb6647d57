package com.norvinor.sdk.presenter;

import android.content.Context;

public class ShareManager {
    /**
     * Renaming this file or the key below leaves tokens already saved under the old names unread.
     */
    private static final String PREFERENCES_NAME = "AiwuSDK";
    private static final String TOKEN_KEY = "Token";

    /**
     * The login token kept in the SDK's preferences, "" when none is kept.
     */
    public static String getToken(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(TOKEN_KEY, "");
    }
}
