/*
 * Carries two on/off switches, one for SDK error logs and one for game debug logs. Both start
 * false and, unlike the other beans, can be changed after construction through setters.
 */
package com.galnotra.sdk.logalihelper.helper.bean;

public class ConfigInfo {
    private boolean sdkErrorLogSwitch = false;
    private boolean gameDebugLogSwitch = false;

    public ConfigInfo(boolean sdkErrorLogSwitch, boolean gameDebugLogSwitch) {
        this.sdkErrorLogSwitch = sdkErrorLogSwitch;
        this.gameDebugLogSwitch = gameDebugLogSwitch;
    }

    public ConfigInfo() {
    }

    public boolean isSdkErrorLogSwitch() {
        return sdkErrorLogSwitch;
    }

    public void setSdkErrorLogSwitch(boolean sdkErrorLogSwitch) {
        this.sdkErrorLogSwitch = sdkErrorLogSwitch;
    }

    public boolean isGameDebugLogSwitch() {
        return gameDebugLogSwitch;
    }

    public void setGameDebugLogSwitch(boolean gameDebugLogSwitch) {
        this.gameDebugLogSwitch = gameDebugLogSwitch;
    }
}
