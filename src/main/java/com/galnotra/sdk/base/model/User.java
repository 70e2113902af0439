package com.galnotra.sdk.base.model;

/**
 * The logged-in user, as the login flow stores it.
 */
public class User {

    private final long appUid;
    private final UserInfo userInfo;

    public User(long appUid, UserInfo userInfo) {
        this.appUid = appUid;
        this.userInfo = userInfo;
    }

    public long getAppUid() {
        return appUid;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
