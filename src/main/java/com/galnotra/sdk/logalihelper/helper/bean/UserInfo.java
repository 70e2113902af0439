/*
 * Holds openId, roleId, serverId and gmOpenId, each an empty string until init replaces all four
 * at once. A null argument is stored and returned as null.
 */
package com.galnotra.sdk.logalihelper.helper.bean;

public class UserInfo {
    private String openId = "";
    private String roleId = "";
    private String serverId = "";
    private String gmOpenId = "";

    public void init(String openId, String roleId, String serverId, String gmOpenId) {
        this.openId = openId;
        this.roleId = roleId;
        this.serverId = serverId;
        this.gmOpenId = gmOpenId;
    }

    public String getGmOpenId() {
        return gmOpenId;
    }

    public String getOpenId() {
        return openId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getServerId() {
        return serverId;
    }
}
