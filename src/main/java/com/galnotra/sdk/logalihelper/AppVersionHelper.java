/*
 * Reads the app's own version code from PackageManager, as a long on every API level.
 */
package com.galnotra.sdk.logalihelper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

public class AppVersionHelper {

    /**
     * The app's version code, 0 when it can't be read.
     */
    public static long getVersionCode(Context context) {
        // A package that can't be found or a null context ends in the catch, and the method gives
        // 0.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From P on, the long version code also holds the major part; earlier levels have only
            // the int versionCode, widened here.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
