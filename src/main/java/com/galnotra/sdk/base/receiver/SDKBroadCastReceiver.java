/*
 * Receives broadcasts whose action equals one worked out from the context, reads the int "type"
 * extra, and for each known type unpacks that type's extras into an Object array whose first
 * element is the type. It then passes that array to the observable given to the constructor. A few
 * types act on the SDK singleton instead: they quit processes, set captcha state or write flags to
 * SharedPreferences. Success of type 3 also stores the current user's app uid through the IM
 * helper. Observers must know each type's array layout, because position alone tells the fields
 * apart, and failure arrays often differ in length or element types from success arrays. Unknown
 * types and other actions are ignored.
 */
package com.galnotra.sdk.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.account.notification.ImHelper;
import com.galnotra.sdk.base.model.MobileScoreInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.UserInfo;
import com.galnotra.sdk.base.observer.BaseObservable;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDKBroadCastReceiver extends BroadcastReceiver {

    /**
     * Every decoded event goes to this observable. It is set once by the constructor and never
     * null-checked, so a null argument only fails when the first matching broadcast arrives.
     */
    private BaseObservable mObservable;
    private static final String TAG = "SDKBroadCastReceiver";

    public SDKBroadCastReceiver(BaseObservable mObservable) {
        this.mObservable = mObservable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The expected action is looked up again on every broadcast rather than cached. If it is
        // null, every intent is dropped, and an intent with any other action does nothing.
        String action = Constants.BroadcastConstants.getRequiredAction(context);
        if (action != null && action.equals(intent.getAction())) {
            // A missing "type" extra yields -1, which matches no case and falls through to
            // default.
            int type = intent.getIntExtra("type", -1);

            LLog.d(TAG, "onReceive type = " + type);

            switch (type) {
                case 12:
                    // A failure sends four elements (type, false, an int code defaulting to 0, the
                    // message string), while a success sends only two, so observers must check the
                    // boolean before reading index 2.
                    boolean paySuccess = intent.getBooleanExtra("success", false);
                    if (!paySuccess) {
                        mObservable.notifyObservers(new Object[]{type, paySuccess,
                                intent.getIntExtra("", 0),
                                intent.getStringExtra("err_msg")});
                    } else {
                        mObservable.notifyObservers(new Object[]{type, paySuccess});
                    }
                    break;
                case 11:
                    int price = intent.getIntExtra("price", 0);
                    mObservable.notifyObservers(new Object[]{type, price});
                    break;
                case 2:
                    LilithSDK.getInstance().quitGameAllProcess();
                    break;
                case 3:
                    // Treated as success when "success" is absent or true, so an intent carrying
                    // only uid and token extras takes this branch; case 6 applies the same rule
                    // written the other way round.
                    if (!intent.hasExtra("success") || intent.getBooleanExtra("success", false)) {
                        long uid = intent.getLongExtra("uid", 0L);
                        String token = intent.getStringExtra("token");
                        Object loginType = intent.getSerializableExtra("login_type");
                        // ip stays empty unless current user info exists and has a non-empty ip,
                        // so observers get "" rather than null in this slot.
                        String ip = "";

                        UserInfo info = LilithSDK.getInstance().queryCurrentUserInfo();
                        if(info != null && !TextUtils.isEmpty(info.getIp())){
                            ip = info.getIp();
                        }

                        // Observers are notified before handleLoginSuccess runs, so they see the
                        // event even when there is no current user to store.
                        mObservable.notifyObservers(new Object[]{type, uid, token, loginType, ip});

                        handleLoginSuccess(context);

                    } else {
                        Object loginType = intent.getSerializableExtra("login_type");
                        int errcode = intent.getIntExtra("", -1);
                        // Failure sends (type, false, loginType, errcode), four elements, while
                        // success sends five with a long uid at index 1, so index 1 changes type
                        // between the branches.
                        mObservable.notifyObservers(new Object[]{type, false, loginType, errcode});
                    }
                    break;
                case 4:
                    boolean isSuccess = intent.getBooleanExtra("success",false);
                    long uid2 = intent.getLongExtra("uid", 0L);
                    String token2 = intent.getStringExtra("token");
                    Object loginType2 = intent.getSerializableExtra("login_type");
                    //最后一个值代表登录错误码errCode,登录成功时默认为0，登录失败时默认为-1
                    int errcode = intent.getIntExtra("", isSuccess ? 0 : -1);
                    // Unlike cases 3 and 6, this case always sends the same six-element layout
                    // whether or not the operation succeeded.
                    mObservable.notifyObservers(new Object[]{type, isSuccess, uid2, token2, loginType2,errcode});
                    break;
                case 6:
                    // Only an explicit false counts as failure; a missing "success" extra goes to
                    // the success branch, as in case 3.
                    if (intent.hasExtra("success") && !intent.getBooleanExtra("success", false)) { // 登录失败
                        Object loginType3 = intent.getSerializableExtra("login_type");
                        int errCode = intent.getIntExtra("", -1);
                        mObservable.notifyObservers(new Object[]{type, false, loginType3, errCode});
                    } else { // 登录成功
                        long uid3 = intent.getLongExtra("uid", 0L);
                        String token3 = intent.getStringExtra("token");
                        Object loginType4 = intent.getSerializableExtra("login_type");
                        // Both branches send four elements, so observers must tell them apart by
                        // index 1: a Boolean false on failure, a Long uid on success.
                        mObservable.notifyObservers(new Object[]{type, uid3, token3, loginType4});
                    }

                    break;
                case 7:
                    // Without a "region" extra, nothing is sent for this type.
                    if (intent.hasExtra("region")) {
                        mObservable.notifyObservers(new Object[]{type, intent.getStringExtra("region")});
                    }
                    break;
                case 19:
                case 20:
                    // Both types share this payload; the array is null when the "goods_skus" extra
                    // is absent.
                    String[] goodsWithoutPrice = intent.getStringArrayExtra("goods_skus");
                    mObservable.notifyObservers(new Object[]{type, goodsWithoutPrice});
                    break;
                case 5:
                    // Nine elements. Price defaults to 0, quantity to 1 and the int code to -1
                    // when their extras are missing.
                    mObservable.notifyObservers(new Object[]{type, intent.getBooleanExtra("success", false),
                            intent.getIntExtra("price", 0),
                            intent.getStringExtra("item_id"),
                            intent.getSerializableExtra("pay_type"),
                            intent.getIntExtra("", -1),
                            intent.getIntExtra("quantity", 1),
                            intent.getSerializableExtra("cashier_pay_status"),
                            intent.getStringExtra("cashier_pay_extra_data")});
                    // "success" is read again from the same intent for the trace log, so the
                    // logged outcome matches the value already sent at index 1.
                    if (intent.getBooleanExtra("success", false)) {
                        LLog.reportTraceLog("purchase_success", "pay");
                    } else {
                        LLog.reportTraceLog("purchase_fail", "pay, errCode = " + intent.getIntExtra("", -1));
                    }
                    break;
                case 25:
                    boolean isQrcodeRequestSuccess = intent.getBooleanExtra("success", false);
                    // The path is read only on success; a failure sends an empty string rather
                    // than null.
                    String qrcodePath = isQrcodeRequestSuccess ? intent.getStringExtra("qrcode_inside_path") : "";
                    mObservable.notifyObservers(new Object[]{type, isQrcodeRequestSuccess, qrcodePath});
                    break;
                case 43:
                    // Quits the main process without notifying observers.
                    LilithSDK.getInstance().quitMainProcess();
                    break;
                case 24:
                    String userUid = intent.getStringExtra("uid");
                    mObservable.notifyObservers(new Object[]{type, userUid});
                    break;
                case 23:
                    mObservable.notifyObservers(new Object[]{type});
                    // Observers get the type before every process is asked to quit.
                    LilithSDK.getInstance().quitGameAllProcess();
                    break;
                case 8:
                case 9:
                case 16:
                case 29:
                case 33:
                case 51:
                case 56:
                    // These types carry no extras, so observers receive a one-element array.
                    mObservable.notifyObservers(new Object[]{type});
                    break;
                case 34:
                    mObservable.notifyObservers(new Object[]{type, intent.getBooleanExtra("success", false)});
                    break;
                case 15:
                    String name = intent.getStringExtra("name");
                    String account = intent.getStringExtra("account");
                    mObservable.notifyObservers(new Object[]{type, name, account});
                    break;
                case 17:
                    String phoneNum = intent.getStringExtra("phone_num");
                    mObservable.notifyObservers(new Object[]{type, phoneNum});
                    break;
                case 37:
                    int count = intent.getIntExtra("count", 0);
                    mObservable.notifyObservers(new Object[]{type, count});
                    break;
                case 31:
                    boolean isLoginSuccess = intent.getBooleanExtra("success", false);
                    // Each string falls back to "" when its extra is absent.
                    String token = intent.hasExtra("token") ? intent.getStringExtra("token") : "";
                    String result = intent.hasExtra("notify_result") ? intent.getStringExtra("notify_result") : "";
                    String scopes = intent.hasExtra("flag") ? intent.getStringExtra("flag"):"";
                    // The literal text "null" is turned into "", e.g. a token extra of "null"
                    // reaches observers as "".
                    if(TextUtils.isEmpty(token)||"null".equals(token))token = "";
                    if(TextUtils.isEmpty(result)||"null".equals(result))result = "";
                    // an empty flag clears the notify result
                    if(intent.hasExtra("flag") && (TextUtils.isEmpty(scopes)||"null".equals(scopes)))result = "";
                    // The error code is 0 both when the extra is absent and when it is present but
                    // not an int.
                    int loginErrCode = intent.hasExtra("error_code") ? intent.getIntExtra("error_code",0):0;
                    // scopes is not normalized like token and result, so a "null" flag reaches
                    // observers unchanged even though it cleared result.
                    mObservable.notifyObservers(new Object[]{type, isLoginSuccess, token, result, loginErrCode, scopes});
                    break;
                case 44:
                    boolean isAuthSuccess = intent.getBooleanExtra("success", false);
                    String accessToken = intent.getStringExtra("token");
                    String applicationId = intent.getStringExtra("application_id");
                    String userId = intent.getStringExtra("user_id");
                    String graphDomain = intent.getStringExtra("graph_domain");
                    // Login type is read here as an int defaulting to -1, not as a Serializable,
                    // and it sits at index 1 ahead of the success flag, unlike the other cases.
                    int authLoginType = intent.getIntExtra("login_type", -1);
                    mObservable.notifyObservers(new Object[]{type, authLoginType, isAuthSuccess,
                            accessToken, applicationId, userId, graphDomain});
                    break;
                case 45:
                    mObservable.notifyObservers(new Object[]{type, intent.getBooleanExtra("success", false) , intent.getIntExtra("", 0), intent.getStringExtra("err_msg")});
                    break;
                case 53:
                    // The array is filled inside the try so that a failed cast of custom_data_map
                    // lands in the catch. There observers still receive three elements, with an
                    // empty HashMap in place of the data.
                    Object[] params = new Object[3]; // broadcast type, errcode and custom_data
                    int inquiryErrCode = intent.getIntExtra("", 0);
                    try {
                        Map<String, String> dataMap = (Map<String, String>) intent.getSerializableExtra("custom_data_map");
                        params[0] = type;
                        params[1] = inquiryErrCode;
                        params[2] = dataMap;
                        mObservable.notifyObservers(params);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mObservable.notifyObservers(new Object[]{type, inquiryErrCode, new HashMap<String, String>()});
                        LLog.re("GameUserInfoHandler", "broadcast receiver exception " + e);
                    }

                    break;
                case 46:
                    mObservable.notifyObservers(new Object[]{type, intent.getBooleanExtra("success", false), intent.getIntExtra("", 0), intent.getStringExtra("err_msg")});
                    break;
                case 35:
                    boolean isRSAKeyChecked = intent.getBooleanExtra("success", false);
                    LilithSDK.getInstance().setCaptchaState(isRSAKeyChecked);
                    break;
                case 47:
                    // A missing extra gives null, which the cast passes through, so observers can
                    // receive null at index 2.
                    MobileScoreInfo mobileScoreInfo = (MobileScoreInfo) intent.getSerializableExtra("mobile_score");
                    mObservable.notifyObservers(new Object[]{type,
                            intent.getBooleanExtra("success", false),
                            mobileScoreInfo});
                    break;
                case 48:
                    try {
                        boolean sucState = intent.getBooleanExtra("success", false);
                        int errCode = intent.getIntExtra("", -1);
                        // If the cast or the notify throws, the exception is only printed and
                        // observers receive nothing for this broadcast.
                        List<Map<String, String>> friendMap = (List<Map<String, String>>) intent.getSerializableExtra("third_userinfo_list");
                        mObservable.notifyObservers(new Object[]{type,
                                sucState,
                                errCode,
                                friendMap});

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1006:
                    String identifier = intent.getStringExtra("device_score");
                    // Observers are notified only for a non-empty identifier, but the trace log is
                    // written either way and shows "deviceScore=null" when the extra is absent.
                    if (!TextUtils.isEmpty(identifier)) {
                        mObservable.notifyObservers(new Object[]{type,
                                intent.getBooleanExtra("success", false),
                                identifier});
                    }
                    LLog.reportTraceLog("dec_soc_g", "deviceScore=" + identifier);
                    break;
                case 49:
                    boolean captchaSuccess = intent.getBooleanExtra("success", false);
                    int captchaErrCode = intent.getIntExtra("", 0);
                    String captchaId = intent.getStringExtra("captcha_id");
                    mObservable.notifyObservers(new Object[]{type,
                            captchaSuccess,
                            captchaErrCode,
                            captchaId});
                    break;

                case 55:
                    try {
                        boolean state = intent.getBooleanExtra("success", false);
                        int err_code = intent.getIntExtra("", 0);
                        String err_msg = intent.getStringExtra("err_msg");
                        String lab_data = intent.getStringExtra("lab_data");
                        mObservable.notifyObservers(new Object[]{type,
                                state,
                                err_code, err_msg, lab_data});
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On any exception observers still get a five-element failure array with a
                        // fixed error code, a fixed message and empty lab data.
                        mObservable.notifyObservers(new Object[]{type, false, 10990205, "broadcast exception", ""});
                    }
                    break;

                case 52:
                case 54:
                    try {
                        int errorCode = intent.getIntExtra("", 0);
                        mObservable.notifyObservers(new Object[]{type,
                                errorCode});
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The fallback keeps the two-element layout, with -101 in place of the
                        // code.
                        mObservable.notifyObservers(new Object[]{type,
                                -101});
                    }
                    break;

                case 40:
                    // Only persists flags; observers are not notified for this type.
                    saveUserBindInfoForIM(intent);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 保存im绑定信息
     */
    private void saveUserBindInfoForIM(Intent intent) {
        // Flags are written only when an activity reference exists. If that reference's get()
        // returns null, the resulting exception is caught and printed and nothing is saved.
        if (LilithSDK.getInstance().getActivityReference() != null) {
            try {
                // Missing extras default to guest and domestic true, identified and mobile-bound
                // false.
                boolean isGuest = intent.getBooleanExtra("isGuest", true);
                boolean isIdentified = intent.getBooleanExtra("isIdentified", false);
                boolean isBindMobile = intent.getBooleanExtra("isBindMobile", false);
                boolean isDomestic = intent.getBooleanExtra("isDomestic", true);
                SharedPreferences preferences = LilithSDK.getInstance().getActivityReference().get().getSharedPreferences("com.galnotra.lilithsdk.user_bind_info", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isGuest", isGuest);
                editor.putBoolean("isIdentified", isIdentified);
                editor.putBoolean("isBindMobile", isBindMobile);
                editor.putBoolean("isDomestic", isDomestic);
                // apply() commits in memory at once and writes to disk in the background, so
                // onReceive is not blocked on file I/O.
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called only after a type 3 success has been sent to observers; with no current user nothing
     * is stored, and only the app uid is passed on.
     */
    private void handleLoginSuccess(Context context){
        User user = LilithSDK.getInstance().queryCurrentUser();
        if(user != null) {
            ImHelper.saveUserInfoForIM(user.getAppUid());
        }
    }
}
