package com.galnotra.sdk.logalihelper.helper;

import java.util.UUID;

/**
 * The log helper's settings for this process.
 */
public class LogConfigSettingHelper {

    private static final LogConfigSettingHelper INSTANCE = new LogConfigSettingHelper();

    private final String mLogSessionId = UUID.randomUUID().toString().replace("-", "");

    public static LogConfigSettingHelper getInstance() {
        return INSTANCE;
    }

    /**
     * One id for the whole process.
     */
    public String getLogSessionId() {
        return mLogSessionId;
    }
}
