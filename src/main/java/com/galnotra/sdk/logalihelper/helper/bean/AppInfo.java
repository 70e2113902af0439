/*
 * Holds identity and environment values for an app, set all at once through the full constructor,
 * since there are no setters. The no-argument constructor yields an instance with every field at
 * its declared default.
 */
package com.galnotra.sdk.logalihelper.helper.bean;

import java.util.ArrayList;
import java.util.List;

public class AppInfo {
    private String gameID = "";
    private String appId = "";
    private String envId = "";
    private String channelId = "";
    private String channelName = "";
    private String sdkVersion = "";
    private String packageName = "";
    private String installId = "";
    private String lang = "";
    private boolean isProdState = false;  //正式环境为true，非正式环境为false
    /**
     * Starts as an empty list only when the no-argument constructor is used; the full constructor
     * replaces it with the caller's list.
     */
    private List<String> urlHostList = new ArrayList<>();

    /**
     * Stores each argument as given without null checks, so a null passed here replaces the
     * empty-string default and the matching getter returns null; urlHostList is kept as the
     * caller's own list, not copied.
     */
    public AppInfo(String gameID, String appId, String envId, String channelId, String channelName,
                   String sdkVersion, String packageName, String installId, String lang, boolean isProdState, List<String> urlHostList) {
        this.gameID = gameID;
        this.appId = appId;
        this.envId = envId;
        this.channelId = channelId;
        this.channelName = channelName;
        this.sdkVersion = sdkVersion;
        this.packageName = packageName;
        this.installId = installId;
        this.lang = lang;
        this.isProdState = isProdState;
        this.urlHostList = urlHostList;
    }

    /**
     * Leaves every field at its declared default: empty strings, false, and an empty host list.
     */
    public AppInfo() {
    }

    public String getGameID() {
        return gameID;
    }

    public String getAppId() {
        return appId;
    }

    public String getEnvId() {
        return envId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getInstallId() {
        return installId;
    }

    public String getLang() {
        return lang;
    }

    public boolean isProdState() {
        return isProdState;
    }

    /**
     * Returns the stored list itself, so changes made through it are seen by this object and by
     * whoever passed it in.
     */
    public List<String> getUrlHostList() {
        return urlHostList;
    }
}
