/*
 * Holds the SDK's process-wide state in one eagerly made singleton: the game's activity, the
 * logged-in user and the captcha flag. init must run first. It loads SDKConfig, whose context the
 * quit methods later read, and it registers a receiver whose broadcasts reach the public
 * observable. The user and captcha fields are volatile, so a value set on one thread is seen on
 * another. Both quit methods list processes through runningProcesses and end them with
 * Process.killProcess; they differ in which processes they pick and in whether the activity is
 * finished.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;

import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.UserInfo;
import com.galnotra.sdk.base.observer.Observables;
import com.galnotra.sdk.base.receiver.SDKBroadCastReceiver;
import com.galnotra.sdk.common.constant.Constants;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's entry point. The game calls init with its activity; from then on the SDK's broadcasts
 * reach the observers of {@link Observables#getPublic()}.
 */
public class LilithSDK {

    private static final LilithSDK INSTANCE = new LilithSDK();

    /**
     * Held weakly so the SDK never keeps a finished activity alive; it stays null until init runs.
     */
    private WeakReference<Activity> mActivityReference;
    private volatile User mCurrentUser;
    private volatile boolean mCaptchaState;

    private LilithSDK() {
    }

    public static LilithSDK getInstance() {
        return INSTANCE;
    }

    /**
     * SDKConfig is loaded before the receiver is registered, so a broadcast that ends processes
     * already finds its context. Each call registers a further receiver that feeds the same public
     * observable.
     */
    public void init(Activity activity) {
        mActivityReference = new WeakReference<>(activity);
        SDKConfig.INSTANCE.init(activity);
        Context appContext = activity.getApplicationContext();
        IntentFilter filter = new IntentFilter(Constants.BroadcastConstants.getRequiredAction(appContext));
        SDKBroadCastReceiver receiver = new SDKBroadCastReceiver(Observables.getPublic());
        // On TIRAMISU and later, a receiver for app-defined broadcasts must say whether it is
        // exported. RECEIVER_NOT_EXPORTED limits it to broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
    }

    public WeakReference<Activity> getActivityReference() {
        return mActivityReference;
    }

    /**
     * Stored by the login flow.
     */
    public void setCurrentUser(User user) {
        mCurrentUser = user;
    }

    public User queryCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Reads the volatile field once, so the null check and getUserInfo act on the same User even
     * if setCurrentUser runs in between.
     */
    public UserInfo queryCurrentUserInfo() {
        User user = mCurrentUser;
        return user != null ? user.getUserInfo() : null;
    }

    public void setCaptchaState(boolean captchaState) {
        mCaptchaState = captchaState;
    }

    public boolean getCaptchaState() {
        return mCaptchaState;
    }

    /**
     * Finishes the held activity and ends every process of this app, this one last.
     */
    public void quitGameAllProcess() {
        // The reference is null before init, and its activity may already have been collected;
        // finishing is skipped in both cases.
        Activity activity = mActivityReference != null ? mActivityReference.get() : null;
        if (activity != null) {
            activity.finish();
        }
        int myPid = Process.myPid();
        // Only processes with this app's uid are ended, and the calling process is skipped here
        // and killed last. For example, with pid 100 as this process and 101 under the same uid,
        // 101 dies first, then 100.
        for (ActivityManager.RunningAppProcessInfo info : runningProcesses()) {
            if (info.uid == Process.myUid() && info.pid != myPid) {
                Process.killProcess(info.pid);
            }
        }
        Process.killProcess(myPid);
    }

    /**
     * Ends the app's main process, the one named after the package.
     */
    public void quitMainProcess() {
        Context context = SDKConfig.INSTANCE.getContext();
        // Before SDKConfig.init there is no context, and nothing is ended.
        if (context == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo info : runningProcesses()) {
            // Only the process whose name equals the package matches, so a process named
            // package:remote keeps running. If the caller is that process, it ends itself.
            if (context.getPackageName().equals(info.processName)) {
                Process.killProcess(info.pid);
            }
        }
    }

    /**
     * getRunningAppProcesses can return null, and without a context there is no list at all; both
     * cases give an empty list, so callers loop without checks.
     */
    private List<ActivityManager.RunningAppProcessInfo> runningProcesses() {
        Context context = SDKConfig.INSTANCE.getContext();
        List<ActivityManager.RunningAppProcessInfo> processes = null;
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            processes = am.getRunningAppProcesses();
        }
        return processes != null ? processes : Collections.emptyList();
    }
}
