package com.galnotra.sdk.check.lib.common;

/**
 * The native device check of libcheck, which DeviceCheckManager loads.
 */
public class NDKUtil {
    public static native int CK();
}
