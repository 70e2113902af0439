package com.galnotra.sdk.check.lib.callback;

/**
 * Receives the device score of DeviceCheckManager.
 */
public interface CheckCallback {
    void checkScore(int score);
}
