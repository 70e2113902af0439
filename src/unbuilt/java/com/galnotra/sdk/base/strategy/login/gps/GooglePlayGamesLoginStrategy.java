/*
 * Runs the Play Games pre-login step: it checks whether the player is already signed in, and signs
 * in interactively only for a bind scene. It then reads the current player and asks for a server
 * auth code. Results gather in mLocalLoginInfo, which getLoginInfo hands out, and every path ends
 * in one notifyPreLoginFinish call. Order inside requestServerSide matters: getInfo stores the
 * player fields first, then the auth-code request runs from its callback.
 */
package com.galnotra.sdk.base.strategy.login.gps;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.common.widget.CommonToast;
import com.galnotra.sdk.plugin_login.login_pgs.R;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayGamesLoginStrategy extends BaseLoginStrategy {

  private static final String TAG = "GooglePlayGamesLoginStrategy";

  /**
   * Nothing here clears this map, so keys merged in by doPreLogin or written by an earlier attempt
   * stay until overwritten.
   */
  private final Map<String, String> mLocalLoginInfo = new HashMap<>();

  protected GooglePlayGamesLoginStrategy(Activity activity, LoginType type,
      PreLoginListener callback) {
    super(activity, type, callback);
    LLog.d(TAG, "GooglePlayGamesLoginStrategy onCreate");
  }

  @Override
  public String getLoginName() {
    String name = null;
    Activity activity = getActivity();
    if (activity != null) {
      name = activity.getString(R.string.lilith_sdk_google_login_name);
    }
    return name;
  }

  @Override
  public Map<String, String> getLoginInfo() {
    return mLocalLoginInfo;
  }

  /**
   * True only when mExtraInfo holds an action_bundle whose auth_scene is exactly bind; a missing
   * bundle counts as not bind.
   */
  private boolean isBindScene() {
    Bundle actionBundle = mExtraInfo.getBundle("action_bundle");
    return actionBundle != null && "bind".equals(actionBundle.getString("auth_scene"));
  }

  @Override
  protected void doPreLogin(Map<String, String> localLoginInfo) {
    if (localLoginInfo != null) {
      mLocalLoginInfo.putAll(localLoginInfo);
    }

    Activity activity = getActivity();
    if (activity == null) {
      notifyPreLoginFinish(false, -1, mLocalLoginInfo);
      return;
    }
    final boolean isBindScene = isBindScene();
    final GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
    gamesSignInClient
        .isAuthenticated()
        .addOnCompleteListener(isAuthenticatedTask -> {
          if (!isAuthenticatedTask.isSuccessful()) {
            LLog.d(TAG, "requestServerSide isAuthenticated query failed, fallback to requestServerSideAccess. "
                + isAuthenticatedTask.getException());
            requestServerSide(gamesSignInClient);
            return;
          }
          boolean isAuthenticated = isAuthenticatedTask.getResult().isAuthenticated();
          LLog.d(TAG, "requestServerSide isAuthenticated = "  + isAuthenticated + ", isBindScene = " + isBindScene);
          if (isAuthenticated) {
            requestServerSide(gamesSignInClient);
          } else if (isBindScene) {
            // Sign-in outcomes map to codes: an unauthenticated result or a cancel both give -20,
            // and a failure gives -1. Only an authenticated result continues to the auth-code
            // request.
            gamesSignInClient.signIn()
                .addOnSuccessListener(signInResult -> {
                  if (signInResult.isAuthenticated()) {
                    LLog.d(TAG, "requestServerSide signIn success");
                    requestServerSide(gamesSignInClient);
                  } else {
                    LLog.d(TAG, "requestServerSide signIn result not authenticated");
                    notifyPreLoginFinish(false, -20, mLocalLoginInfo);
                  }
                }) .addOnCanceledListener(() -> {
                  LLog.d(TAG, "requestServerSide signIn canceled");
                  notifyPreLoginFinish(false, -20, mLocalLoginInfo);
                })
                .addOnFailureListener(exception -> {
                  LLog.d(TAG, "requestServerSide signIn failed, " + exception);
                  notifyPreLoginFinish(false, -1, mLocalLoginInfo);
                });
          } else {
            LLog.d(TAG, "requestServerSide not bind scene");
            notifyPreLoginFinish(false, -1, mLocalLoginInfo);
          }
        });
  }


  /**
   * Wrapping the request in getInfo means player_id, DisplayName and Title are stored before the
   * auth code whenever the player lookup succeeds.
   */
  private void requestServerSide(GamesSignInClient gamesSignInClient) {
    final String webClientId = SDKConfig.INSTANCE.getConfigParams().getGoogleClientId();
    // false is the forceRefreshToken argument of requestServerSideAccess, so no refresh token is
    // forced.
    getInfo(() -> gamesSignInClient
        .requestServerSideAccess(webClientId, false)
        .addOnCompleteListener(task -> {
          if (task.isSuccessful()) {
            LLog.d(TAG, "requestServerSide success.");
            // The same auth code is stored under both auth_code and pass.
            mLocalLoginInfo.put("auth_code", task.getResult());
            mLocalLoginInfo.put("pass", task.getResult());
            notifyPreLoginFinish(true, 0, mLocalLoginInfo);
          } else {
            notifyPreLoginFinish(false, -1, mLocalLoginInfo);
            LLog.d(TAG, "requestServerSide failed. " + task.getException());
          }
        })
    );
  }

  /**
   * The runnable runs after the player lookup whether it succeeded or not, so a failed lookup only
   * leaves the player fields out. A null activity ends the step with -1, and the runnable never
   * runs.
   */
  private void getInfo(Runnable runnable) {
    LLog.d(TAG, "getInfo");

    Activity activity = getActivity();
    if (activity == null) {
      notifyPreLoginFinish(false, -1, mLocalLoginInfo);
      return;
    }
    PlayGames.getPlayersClient(activity)
        .getCurrentPlayer()
        .addOnCompleteListener(
            task -> {
              if (task.isSuccessful()) {
                LLog.d(TAG, "getInfo success.");
                Player player = task.getResult();
                mLocalLoginInfo.put("player_id", player.getPlayerId());
                mLocalLoginInfo.put("DisplayName", player.getDisplayName());
                mLocalLoginInfo.put("Title", player.getTitle());
              } else {
                LLog.d(TAG, "getInfo failed." + task.getException());
              }
              if (runnable != null) {
                runnable.run();
              }
            });
  }

  @Override
  protected void onActionReAuth(boolean isAuth, int errorCode, int requestType, Bundle extraData) {
    super.onActionReAuth(isAuth, errorCode, requestType, extraData);
    // Only a failed re-auth with mHandlePreLoginErr set reaches the toast, and only for errorCode
    // -22. It is posted to the main looper because a toast must be shown on the UI thread. The
    // activity is read again inside the post because it may be gone by then.
    if (!isAuth && mHandlePreLoginErr) {
      new Handler(Looper.getMainLooper())
        .post(() -> {
          Activity hostActivity = getActivity();
          if (hostActivity != null && errorCode == -22) {
            CommonToast.makeCommonText(hostActivity, R.string.lilith_sdk_login_google_not_valid, 0).showAtCenter();
          }
        });
    }
  }

  @Override
  protected void notifyPreLoginFinish(boolean isSuccess, int errorCode, Map<String, String> loginInfo) {
    super.notifyPreLoginFinish(isSuccess, errorCode, loginInfo);
  }

}
