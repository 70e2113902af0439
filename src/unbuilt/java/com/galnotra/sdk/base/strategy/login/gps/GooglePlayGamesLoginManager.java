/*
 * Initializes the Play Games SDK and answers two string-named requests from invoke: a server auth
 * code for the signed-in player, and the Play services availability status. getPGSAuthCode starts
 * a current-player lookup and a server-side access request side by side. It delivers one callback
 * only after both have finished. The playerId field is shared across calls, so each successful
 * lookup overwrites the value that later auth-code results report.
 */
package com.galnotra.sdk.base.strategy.login.gps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.Task;
import com.galnotra.sdk.Callback;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.manager.BaseManager;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.lifecycle.SDKUIState;

public class GooglePlayGamesLoginManager extends BaseManager {

  private static final String TAG = "GooglePlayGamesLoginManager";
  /**
   * Starts empty, so a first request whose player lookup fails reports an empty player_id.
   */
  private String playerId = "";

  /**
   * With no context in the config it only logs and returns, leaving PlayGamesSdk uninitialized.
   */
  public void onCreate(){
    if (SDKConfig.INSTANCE.getContext() == null) {
      LLog.d(TAG, "GooglePlayGamesLoginManager == onCreate context is null");
      return;
    }
    LLog.d(TAG, "GooglePlayGamesLoginManager == onCreate");
    PlayGamesSdk.initialize(SDKConfig.INSTANCE.getContext());
  }

  public void onDestroy(){

  }

  /**
   * The auth-code name must match exactly, while the availability name ignores case. The auth-code
   * path returns null and answers through the Callback in args[0]. The availability path returns
   * the status int, and any other name returns null.
   */
  public Object invoke(String method, Object... args) {
    Object result = null;
    if ("getPGSAuthCode".equals(method)) {
      getPGSAuthCode((Callback)args[0]);
    }else if ("isGooglePlayServiceAvailable".equalsIgnoreCase(method)) {
      result = isGooglePlayServiceAvailable(SDKConfig.INSTANCE.getContext());
    }
    return result;
  }

  private void getPGSAuthCode(Callback callback){
    try {
      Activity activity = SDKUIState.Companion.getInstance().getTopActivity();
      // The auth-code result below waits for this lookup, so player_id carries the current
      // player's id, or the earlier one when the lookup fails.
      final Task<Player> playerTask = PlayGames.getPlayersClient(activity).getCurrentPlayer()
              .addOnCompleteListener(
                      task -> {
                        if (task.isSuccessful()) {
                          playerId = task.getResult().getPlayerId();
                        }
                      });
      final String webClientId = SDKConfig.INSTANCE.getConfigParams().getGoogleClientId();
      PlayGames.getGamesSignInClient(activity)
              .requestServerSideAccess(webClientId, false).addOnCompleteListener(
              task -> playerTask.addOnCompleteListener(playerResult -> {
                // Success sends code 0 with auth_code and player_id. Failure sends -1 with an
                // empty bundle, whatever the player lookup did.
                if (task.isSuccessful()) {
                  LLog.reportTraceLog(TAG, "requestServerSide success.");
                  Bundle bundle = new Bundle();
                  bundle.putString("auth_code", task.getResult());
                  bundle.putString("player_id",playerId);
                  callback.onCallback(true, 0, bundle);
                } else {
                  callback.onCallback(false, -1, new Bundle());
                  LLog.reportTraceLog(TAG, "requestServerSide == false");
                }
              })
      );
    } catch (Exception e) {
      LLog.e(TAG, "getPGSAuthCode Exception ", e);
      callback.onCallback(false, -1, new Bundle());
    }
  }

  /**
   * A null context and a thrown exception both yield 9; otherwise the library's own status code is
   * returned.
   */
  private int isGooglePlayServiceAvailable(Context context) {
    if (context == null) return 9;
    try {
      return GoogleApiAvailability.getInstance()
          .isGooglePlayServicesAvailable(context);
    } catch (Exception e) {
      LLog.d(TAG, "=== isGooglePlayServiceAvailable ===", e);
      return 9;
    }
  }

}
