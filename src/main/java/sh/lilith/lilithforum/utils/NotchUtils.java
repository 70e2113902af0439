/*
 * Reports to a callback the top inset, in pixels, that a screen cutout needs: the status bar
 * height when a cutout is found, otherwise 0. On API 28 and above checkNotch installs a
 * window-insets listener on the decor view and answers once, guarded by the shared static
 * needsNotchCheck flag. Below that it lower-cases Build.MANUFACTURER and runs only the matching
 * vendor probe. Each probe reads a system class, property or feature through reflection or
 * PackageManager and returns false on any exception, and getStatusBarHeight supplies the positive
 * result in every path.
 */
package sh.lilith.lilithforum.utils;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.Method;

public class NotchUtils {
    /**
     * Shared by all activities; each checkNotch call on API 28+ sets it to true, and the first
     * inset dispatch clears it so later dispatches skip the callback.
     */
    public static boolean needsNotchCheck = true;

    public static boolean getNeedsNotchCheck() {
        return NotchUtils.needsNotchCheck;
    }

    /**
     * Loads a vendor utility class through the activity's class loader and calls its static no-arg
     * method; invoke receives the class object as the receiver, which a static method ignores. A
     * missing class or method ends in false.
     */
    public static boolean hasHuaweiNotch(Activity activity) {
        try {
            ClassLoader cl = activity.getClassLoader();
            Class hwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method hasNotchInScreen = hwNotchSizeUtil.getMethod("hasNotchInScreen");
            Log.d("lilith_notch", "hw notch " + String.valueOf((boolean) hasNotchInScreen.invoke(hwNotchSizeUtil)));
            // The method is invoked a second time here; the logged value comes from the first
            // call.
            return (boolean) hasNotchInScreen.invoke(hwNotchSizeUtil);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean hasOppoNotch(Activity activity) {
        try {
            // Queries a vendor feature flag through PackageManager; a device that does not declare
            // it gives false.
            Log.d("lilith_notch", "oppo notch " + String.valueOf(activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism")));
            return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean hasXiaomiNotch(Activity activity) {
        // Stays 0 if reflection fails, so a failure reads as no cutout.
        int ret = 0;
        try {
            Class systemProperties = activity.getClassLoader()
                .loadClass("android.os.SystemProperties");
            final Method method = systemProperties.getMethod("getInt", String.class, int.class);
            // Calls the hidden SystemProperties.getInt with a default of 0; only a value of
            // exactly 1 counts as a cutout, so 0, 2 or a missing property all give false.
            ret = (int) method.invoke(systemProperties,
                "ro.miui.notch", 0);
            Log.d("lilith_notch", "xm notch " + ret);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return ret == 1;
    }

    public static boolean setNeedsNotchCheck(boolean needsNotchCheck) {
        NotchUtils.needsNotchCheck = needsNotchCheck;
        return NotchUtils.needsNotchCheck;
    }

    public static void checkNotch(Activity activity, OnNotchResultListener listener) {
        try {
            // From API 28 the platform's DisplayCutout replaces the vendor probes, and the result
            // arrives when insets are applied, not before this method returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                // Re-arms the flag so that a new call reports once, even if an earlier dispatch
                // already cleared it.
                NotchUtils.setNeedsNotchCheck(true);
                activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        // Later dispatches, such as those from rotation or layout changes, pass
                        // straight through without calling the listener again.
                        if (!NotchUtils.getNeedsNotchCheck()) {
                            return v.onApplyWindowInsets(insets);
                        }
                        NotchUtils.setNeedsNotchCheck(false);
                        // A non-null cutout reports the status bar height, not the cutout's own
                        // size; for example, a 72 px status bar gives 72.
                        if ((insets != null) && (insets.getDisplayCutout() != null)) {
                            Log.e("lilith_notch", "111111");
                            listener.setNotchResult(getStatusBarHeight(activity));
                        } else {
                            listener.setNotchResult(0);
                        }
                        // Delegates to the view's default handling so the insets are still applied
                        // normally after the check.
                        return v.onApplyWindowInsets(insets);
                    }
                });
                return;
            }

            String manufacturer = Build.MANUFACTURER;
            // An empty or null manufacturer skips all probes and reports 0.
            if (TextUtils.isEmpty(manufacturer)) {
                listener.setNotchResult(0);
                return;
            }

            manufacturer = manufacturer.toLowerCase();
            Log.d("lilith_notch", "branch is " + manufacturer);
            // Matches on a substring of the lower-cased name, and && short-circuits so a probe
            // runs only for its own vendor. A vendor whose probe returns false falls through the
            // remaining branches and ends at 0.
            if (manufacturer.contains("huawei") && hasHuaweiNotch(activity)) {
                listener.setNotchResult(getStatusBarHeight(activity));
            } else if (manufacturer.contains("xiaomi") && NotchUtils.hasXiaomiNotch(activity)) {
                listener.setNotchResult(getStatusBarHeight(activity));
            } else if (manufacturer.contains("oppo") && NotchUtils.hasOppoNotch(activity)) {
                listener.setNotchResult(getStatusBarHeight(activity));
            } else if (manufacturer.contains("vivo") && NotchUtils.hasVivoNotch()) {
                listener.setNotchResult(getStatusBarHeight(activity));
            } else {
                Log.d("lilith_notch", "return height is 0");
                listener.setNotchResult(0);
            }
        } catch (Exception e) {
            // Any runtime failure in the branches above ends in a report of 0.
            Log.e("lilith_notch", e.getMessage());
            e.printStackTrace();
            listener.setNotchResult(0);
        }

    }

    public static boolean hasVivoNotch() {
        try {
            Class ftFeature = Class.forName("android.util.FtFeature");
            Method method = ftFeature.getMethod("isFeatureSupport", int.class);
            // The int argument is passed unchanged to the vendor feature query; as in the other
            // probes, the method runs twice and any reflection error returns false.
            Log.d("lilith_notch", "vv notch " + String.valueOf(method.invoke(ftFeature, 0x00000020)));
            return (boolean) method.invoke(ftFeature, 0x00000020);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Receives a pixel height: the status bar height when a cutout is detected, 0 otherwise.
     */
    public interface OnNotchResultListener{
        void setNotchResult(int result);
    }

    public static int getStatusBarHeight(Activity activity) {
        int statusBarHeight = 0;
        try {
            // Looks up the framework dimen resource by name; getIdentifier returns 0 when no such
            // resource exists, which leaves the height at 0.
            int resourceId = activity.getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                // getDimensionPixelSize converts the dimension to whole pixels for the current
                // display density.
                statusBarHeight = activity.getApplicationContext().getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("lilith_notch", "Get status bar height is " + statusBarHeight);
        return statusBarHeight;
    }
}
