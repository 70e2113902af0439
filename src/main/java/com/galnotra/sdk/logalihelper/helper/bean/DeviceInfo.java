/*
 * Holds SoC and GPU model strings, empty until init sets both together; calling init again
 * overwrites them.
 */
package com.galnotra.sdk.logalihelper.helper.bean;

public class DeviceInfo {
    private String socModel = "";
    private String gpuModel = "";

    public void init( String socModel, String gpuModel) {
        this.socModel = socModel;
        this.gpuModel = gpuModel;
    }

    public String getSocModel() {
        return socModel;
    }

    public String getGpuModel() {
        return gpuModel;
    }
}
