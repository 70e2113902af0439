/*
 * Scores how strongly a device looks like an emulator or a special environment and reports that
 * score through a CheckCallback, keeping it on a lazily built singleton. check runs its tests in a
 * fixed order, and the first decisive one ends the call. Later tests only run when earlier ones
 * were inconclusive. A reported result is cached through setScore, so later calls with a callback
 * get it again without re-running the tests.
 */
package com.galnotra.sdk.check.lib;

import android.content.Context;
import android.util.Log;

import com.galnotra.sdk.check.lib.callback.CheckCallback;
import com.galnotra.sdk.check.lib.common.NDKUtil;

public class DeviceCheckManager {
    private static DeviceCheckManager instance = null;
    private int score = 0;
    /**
     * Static, while score belongs to the instance; only setScore sets it, so a cached result
     * always comes with a stored score.
     */
    private static boolean checked = false;
    private static boolean nativeLoaded = false;

    static {
        // UnsatisfiedLinkError is caught too, so a missing library leaves nativeLoaded false and
        // check skips the native step.
        try {
            System.loadLibrary("check");
            nativeLoaded = true;
            System.out.println("===== NDKUtil === is load success === ");
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    private DeviceCheckManager() {
    }

    /**
     * Adds one point per indicator found. For example, 5 sensors, a flash present, no light sensor
     * and a baseband value of 0 give 2, which returns before the board and DRM checks.
     */
    private int checkFeatures(Context context, int score) {
        if (context != null) {
            int sensorNumber = DeviceEnvironmentChecker.getSensorCount(context);
            if (sensorNumber >= 0 && sensorNumber < 10) {
                Log.d("check", "=== sensorNumber " + score);
                score++;
            }

            if (!DeviceEnvironmentChecker.hasCameraFlash(context)) {
                Log.d("check", "=== supportCameraFlash " + score);
                score++;
            }

            if (!DeviceEnvironmentChecker.hasLightSensor(context)) {
                score++;
            }
            Log.d("check", "=== hasLightSensor " + score);

            int checkFeaturesByBaseBand = DeviceEnvironmentChecker.getBasebandEmulatorType(context);
            score = score + checkFeaturesByBaseBand;

            Log.d("check", "=== checkFeaturesByBaseBand " + score);

            if (score < 3) {
                return score;
            }

            score = score + DeviceEnvironmentChecker.getBoardEmulatorType();
            Log.d("check", "=== checkFeaturesByBoard " + score);

            if (DeviceEnvironmentChecker.hasNoDrmDeviceId()) {
                Log.d("check", "=== getDRMId is null " + score);
                score++;
            }
            Log.d("check", "=== getDRMId " + score);
        }
        return score;
    }

    public static final DeviceCheckManager getInstance() {
        if (instance == null) {
            synchronized (DeviceCheckManager.class) {
                if (instance == null) {
                    instance = new DeviceCheckManager();
                }
            }
        }
        return instance;
    }

    /**
     * Marks the result as cached for every later call that passes a callback.
     */
    private void setScore(int s) {
        score = s;
        checked = true;
    }


    public void check(Context context, CheckCallback cb) {
        Log.d("check", "=== start === ");

        // A cached result is only reused when there is a callback to receive it
        if (checked && cb != null) {
            cb.checkScore(score);
            return;
        }

        if (DeviceEnvironmentChecker.hasHpeExperience(context) || DeviceEnvironmentChecker.isCloudGameSwitchOn(context)) {
            setScore(10);
            if (cb != null) {
                cb.checkScore(10);
            }
            Log.d("check", "=== check success hpe or cloud devices");
            return;
        }

        // Without a callback this branch does nothing, and control falls through to the hardware
        // and native checks.
        if (DeviceEnvironmentChecker.isEmulator()) {
            if (cb != null) {
                setScore(9);
                cb.checkScore(9);
                Log.d("check", "=== check success ");
                return;
            }
        }

        // A local that hides the field; the field changes only through setScore.
        int score = 0;

        if (DeviceEnvironmentChecker.isEmulatorHardware()) {
            score = 5;
        }
        try {
            if (nativeLoaded) {
                // Replaces the hardware value rather than adding to it, so a 5 followed by a
                // native 3 becomes 3.
                score = NDKUtil.CK();
            }
            if (score > 5 && cb != null) {
                setScore(score);
                cb.checkScore(score);
                Log.d("check", "=== check success JNI");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The feature score is computed and logged but not reported
        checkFeatures(context, score);

        // Without a callback nothing is cached, so the next call runs every check again.
        if (cb != null) {
            setScore(score);
            cb.checkScore(score);
        }
    }

}
