package com.galnotra.sdk.logalihelper.helper;

import com.galnotra.sdk.logalihelper.helper.bean.AppInfo;

/**
 * The app parameters of the log helper, from the AppInfo it is given.
 */
public class ParametersHelper {

    private static final ParametersHelper INSTANCE = new ParametersHelper();

    private volatile AppInfo mAppInfo = new AppInfo();

    public static ParametersHelper getInstance() {
        return INSTANCE;
    }

    public void setAppInfo(AppInfo appInfo) {
        mAppInfo = appInfo != null ? appInfo : new AppInfo();
    }

    public String getChannelName() {
        return mAppInfo.getChannelName();
    }
}
