/*
 * Drives a two-step OAuth login through ThirdAuthHandler and a web page, and also handles photo
 * and text share actions. doPreLogin asks the handler for a request token.
 * mThirdAuthObserver.onSuccess sees that reply without user_id, keeps the token secret and opens
 * AuthWebActivity. The page's callback URL returns through the lifecycle observer to
 * handleActivityResult, which sends verifier and token back to the handler; a second onSuccess
 * with user_id fills the login info and finishes. Share actions reuse the lifecycle observer to
 * hear the image picker result and the resume after the sharing app returns.
 */
package com.galnotra.sdk.base.strategy.login.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.R;
import com.galnotra.sdk.account.base.handler.ThirdAuthHandler;
import com.galnotra.sdk.account.base.observer.ThirdAuthObserver;
import com.galnotra.sdk.base.ActivityLifeCycleObserver;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.handler.HandlerFactory;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.BitmapUtils;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class TwitterLoginStrategy extends BaseLoginStrategy {

  private static final String TAG = "TwitterLoginStrategy";
  /**
   * Filled with player_id and pass on success and returned by getLoginInfo; doPreLogin merges the
   * caller's entries in first.
   */
  private final Map<String, String> mLocalLoginInfo = new HashMap<>();
  private ThirdAuthHandler mHandler = null;
  /**
   * Set from the request-token reply; handleActivityResult continues the exchange only while it is
   * non-empty.
   */
  private String requestTokenSecret = "";
  /**
   * True from launching a share until the next counted resume reports it, or until the helper
   * refuses the share.
   */
  private boolean goShare = false;
  private ActionListener mActionListener;
  /**
   * Request codes matched in handleActivityResult: the first for the login web page, the second
   * for the image picker.
   */
  private static final int TWITTER_REQUEST_CODE = 50001;
  private static final int TWITTER_SHARE_CODE = 50010;
  private String shareText;
  private Activity mActivity;

  /**
   * Set false on the first resume the observer sees and never set back, so only that one resume is
   * skipped.
   */
  private boolean isFirstResume = true;

  private interface ThirdConstants {

    String TWITTER_AUTH_VERIFIER = "oauth_verifier";
    String TWITTER_AUTH_TOKEN = "oauth_token";
    String TWITTER_AUTH_TOKEN_SECRET = "oauth_token_secret";
    String TWITTER_AUTH_USERID = "user_id";
    String TWITTER_AUTH_URL = "https://api.twitter.com/oauth/authenticate";
  }

  private final ThirdAuthObserver mThirdAuthObserver = new ThirdAuthObserver() {
    @Override
    protected void onSuccess(Map<String, String> backExtraInfo, JSONObject result) {
      try {
        if (result.has(ThirdConstants.TWITTER_AUTH_USERID)) {
          String oAuthToken = result.optString(ThirdConstants.TWITTER_AUTH_TOKEN);
          String userId = result.optString(ThirdConstants.TWITTER_AUTH_USERID);
          String oAuthTokenSecret = result
              .optString(ThirdConstants.TWITTER_AUTH_TOKEN_SECRET);
          mLocalLoginInfo.put("player_id", userId);
          // Token and secret are joined with |_|, so token a and secret b give a|_|b. The same
          // value goes into mExtraInfo as the access token.
          mLocalLoginInfo.put("pass", oAuthToken + "|_|" + oAuthTokenSecret);
          mExtraInfo.putString("third_party_open_id", userId);
          mExtraInfo.putString("third_party_access_token", oAuthToken + "|_|" + oAuthTokenSecret);
          // Removed before finishing, so further handler replies no longer reach this strategy.
          SDKRuntime.getInstance().deleteObserver(this);
          notifyPreLoginFinish(true, 0, mLocalLoginInfo);
        } else {
          // Builds the authenticate URL with ?oauth_token= and the request token appended.
          String authUrl = String
              .format("%s?%s=%s", ThirdConstants.TWITTER_AUTH_URL,
                  ThirdConstants.TWITTER_AUTH_TOKEN,
                  result.optString(ThirdConstants.TWITTER_AUTH_TOKEN));
          requestTokenSecret = result.optString(ThirdConstants.TWITTER_AUTH_TOKEN_SECRET);
          startAuthrActivity(mActivity, authUrl, "");
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    protected void onFail(Map<String, String> backExtraInfo, int errorCode) {
      SDKRuntime.getInstance().deleteObserver(this);
      notifyPreLoginFinish(false, errorCode, mLocalLoginInfo);
    }
  };

  protected TwitterLoginStrategy(Activity activity, LoginType type, PreLoginListener callback) {
    super(activity, type, callback);
    mActivity = activity;
    goShare = false;
    mHandler = HandlerFactory.get(ThirdAuthHandler.class);
    if (activity != null) {
      // Watches the host activity by class name. doPreLogin and share add it, and
      // notifyPreLoginFinish and onDestroy remove it.
      mActivityLifeCycleObserver = new ActivityLifeCycleObserver(activity.getClass().getName()) {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          handleActivityResult(requestCode, resultCode, data);
          super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        protected void onResume() {
          // Text and photo shares leave for another app, so returning to this activity after the
          // first resume is reported as success, once per share.
          if (goShare && !isFirstResume) {
            goShare = false;
            if (mActionListener != null)
              mActionListener.onResult(true, 0, null);
          }
          isFirstResume = false;
        }

        @Override
        protected void onDestroy() {
          if (mActivityLifeCycleObserver != null) {
            SDKRuntime.getInstance().deleteObserver(mActivityLifeCycleObserver);
          }
        }
      };
    }
  }

  /**
   * Login results: a cancel gives -20. OK needs an extra_callback URL carrying both oauth_verifier
   * and oauth_token plus a stored secret, or it gives 10026300; a missing extra_callback gives
   * 10026301, and each error is also logged. Other result codes are ignored. Picker results: data
   * resolves to a file path and continues the photo share, while no data reports -1.
   */
  private void handleActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == TWITTER_REQUEST_CODE) {
      if (resultCode == Activity.RESULT_CANCELED) {
        notifyPreLoginFinish(false, -20, mLocalLoginInfo);
      } else if (resultCode == Activity.RESULT_OK) {
        LLog.d(TAG, "onActivityResult: OK");
        if (data.hasExtra("extra_callback")) {
          String callbackUrl = data.getStringExtra("extra_callback");
          LLog.d(TAG, "callbackUrl received");
          Uri uri = Uri.parse(callbackUrl);
          Set<String> queryParamNames = uri.getQueryParameterNames();
          if (queryParamNames.contains(ThirdConstants.TWITTER_AUTH_VERIFIER) && queryParamNames
              .contains(ThirdConstants.TWITTER_AUTH_TOKEN) && !TextUtils.isEmpty(requestTokenSecret)) {
            String verifier = uri.getQueryParameter(ThirdConstants.TWITTER_AUTH_VERIFIER);
            String oAuthToken = uri.getQueryParameter(ThirdConstants.TWITTER_AUTH_TOKEN);
            // Added again because startAuthrActivity removed it, so the user-id reply reaches
            // onSuccess.
            SDKRuntime.getInstance().addObserver(mThirdAuthObserver);
            mHandler.getTwitterUserId(verifier, oAuthToken, requestTokenSecret);
          } else {
            notifyPreLoginFinish(false, 10026300, mLocalLoginInfo);
            LLog.reportThirdErrorLog("login_twitter", String.valueOf(10026300), "");
          }
        } else {
          notifyPreLoginFinish(false, 10026301, mLocalLoginInfo);
          LLog.reportThirdErrorLog("login_twitter", String.valueOf(10026301), "");
        }
      }
    } else if (requestCode == TWITTER_SHARE_CODE) {
      if (data != null) {
        Uri uri = data.getData();
        String realPath = BitmapUtils.getRealPathFromUri(getActivity(), uri);
        sharePhoto(getActivity(), shareText, realPath);
      } else {
        if (mActionListener != null)
          mActionListener.onResult(false, -1, null);
        LLog.reportThirdErrorLog("share_twitter", String.valueOf(-1), "");
      }
    }
  }

  @Override
  public String getLoginName() {
    String name = null;
    Activity activity = getActivity();
    if (activity != null) {
      name = activity.getResources().getString(R.string.lilith_sdk_twitter_login_name);
    } else {
      name = super.getLoginName();
    }
    return name;
  }

  @Override
  public Map<String, String> getLoginInfo() {
    return mLocalLoginInfo;
  }

  @Override
  protected void doPreLogin(Map<String, String> localLoginInfo) {
    // The lifecycle observer is added first so the web page result can reach handleActivityResult;
    // with no activity, the -1 finish removes it again.
    SDKRuntime.getInstance().addObserver(mActivityLifeCycleObserver, 1);
    if (localLoginInfo != null) {
      mLocalLoginInfo.putAll(localLoginInfo);
    }
    if (getActivity() == null) {
      notifyPreLoginFinish(false, -1, mLocalLoginInfo);
      return;
    }
    SDKRuntime.getInstance().addObserver(mThirdAuthObserver);
    // The request-token reply arrives later in mThirdAuthObserver.onSuccess.
    mHandler.getTwittwerToken();
  }

  @Override
  protected void notifyPreLoginFinish(boolean isSuccess,
      int errorCode,
      Map<String, String> loginInfo) {
    // Each finish, successful or not, detaches the lifecycle observer before the base class
    // reports.
    if (mActivityLifeCycleObserver != null) {
      SDKRuntime.getInstance().deleteObserver(mActivityLifeCycleObserver);
    }
    super.notifyPreLoginFinish(isSuccess, errorCode, loginInfo);
  }

  /**
   * Returns without launching on an empty url or a null activity, and adds extra_title only when a
   * title is given. The auth observer is removed while the page is open and is added back only
   * after a valid callback URL.
   */
  public void startAuthrActivity(Activity activity, String url, String title) {
    if (TextUtils.isEmpty(url) || activity == null) {
      return;
    }
    Intent intent = new Intent(activity, AuthWebActivity.class);
    intent.putExtra("extra_url", url);
    if (!TextUtils.isEmpty(title)) {
      intent.putExtra("extra_title", title);
    }
    SDKRuntime.getInstance().deleteObserver(mThirdAuthObserver);
    activity.startActivityForResult(intent, TWITTER_REQUEST_CODE);
  }

  @Override
  public void doAction(int actionId, Bundle extra, ActionListener listener) {
    // The listener is kept so that later share outcomes can report through it. Id 10 shares a
    // photo, 11 shares text, and any other id fails at once with -1.
    mActionListener = listener;
    switch (actionId) {
      case 10:
      case 11:
        share(actionId, extra);
        break;
      default:
        if(listener != null)
          listener.onResult(false, -1, null);
    }
  }

  private void share(int shareType, Bundle extra) {
    // Cleared first so a resume only reports a share that was actually launched. The lifecycle
    // observer is added again here, since a finished login removes it, to hear the picker result
    // and the resumes.
    goShare = false;
    SDKRuntime.getInstance().addObserver(mActivityLifeCycleObserver, 1);
    if (shareType == 10) {
      shareText = extra.getString("share_text");
      String filePath = extra.getString("share_file_path");
      if (filePath == null || filePath.length() == 0) {
        // With no file the picker opens and the share continues in handleActivityResult under
        // TWITTER_SHARE_CODE.
        BitmapUtils.startImagePicker(getActivity(), TWITTER_SHARE_CODE);
      } else {
        sharePhoto(getActivity(), shareText, filePath);
      }
    } else if (shareType == 11) {
      String text = extra.getString("share_text");
      // Raised before the helper runs so that the resume on return counts. A false return from the
      // helper lowers it and reports -1 right away.
      goShare = true;
      if (!TwitterShareHelper.getInstance().shareTextOnTwitter(getActivity(), text)) {
        goShare = false;
        if (mActionListener != null)
          mActionListener.onResult(false, -1, null);
      }
    }
  }

  private void sharePhoto(Context context, String shareText, String realPath) {
    // Same pattern as the text share: success comes from the later resume, and failure from the
    // helper's false return.
    goShare = true;
    if (!TwitterShareHelper.getInstance().sharePhotoOnTwitter(context, shareText, realPath)) {
      goShare = false;
      if (mActionListener != null)
        mActionListener.onResult(false, -1, null);
    }
  }
}
