/*
 * Holds a user's IP string, which the login broadcast passes on to observers.
 */
package com.galnotra.sdk.base.model;

public class UserInfo {

    private final String ip;

    public UserInfo(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }
}
