package com.norvinor.sdk.presenter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.norvinor.sdk.model.Constant;

import java.util.UUID;

public class NormalUtil {
    /**
     * The app's ApplicationInfo with its manifest meta-data, or null where the package is not found.
     */
    public static ApplicationInfo getAppInfo(Context context) {
        try {
            // Without GET_META_DATA the metaData bundle is null, so the manifest's aiwu.GameId
            // could not be read.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * An id that stays the same on one device, made from its build fields.
     */
    public static String getUniquePsuedo() {
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER
                + Build.MODEL + Build.PRODUCT;
        // A name-based UUID: the same fields always give the same id, so devices of one model and
        // build share it.
        return UUID.nameUUIDFromBytes(device.getBytes()).toString();
    }

    public static int getSdkVersionCode() {
        return Constant.SDK_VERSION_CODE;
    }

    public static boolean isEmpty(String text) {
        // Text of only spaces counts as not empty.
        return text == null || text.equals("");
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
