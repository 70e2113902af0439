package com.galnotra.sdk.account.notification;

import android.content.Context;

import com.galnotra.sdk.base.config.SDKConfig;

/**
 * Keeps what the IM module reads of the user, beside the bind info of SDKBroadCastReceiver.
 */
public class ImHelper {

    private static final String SP_USER_BIND_INFO = "com.galnotra.lilithsdk.user_bind_info";

    public static void saveUserInfoForIM(long uid) {
        Context context = SDKConfig.INSTANCE.getContext();
        if (context == null) {
            return;
        }
        context.getSharedPreferences(SP_USER_BIND_INFO, Context.MODE_PRIVATE)
                .edit()
                .putLong("uid", uid)
                .apply();
    }
}
