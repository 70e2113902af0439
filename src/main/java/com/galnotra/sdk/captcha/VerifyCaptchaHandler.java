/*
 * Sends a captcha ticket and its random string to the configured captcha server, then reports the
 * outcome to observers under command 325. verifyCaptcha packs the two values into a parameter map.
 * sendHttpsRequest checks the configured host and the command path, then posts an asynchronous
 * HTTPS request from the proto thread handler. A success carries the response code and the
 * captcha_id from the response's "data" object. Each failure carries an error code and an empty
 * string.
 */
package com.galnotra.sdk.captcha;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.handler.BaseProtoHandler;
import com.galnotra.sdk.base.manager.ThreadManager;
import com.galnotra.sdk.base.network.HttpsEngine;
import com.galnotra.sdk.base.network.RequestParamsUtil;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.ServerConstants;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerifyCaptchaHandler extends BaseProtoHandler {

    private static final String TAG = "lilith_captcha";

    /**
     * The override does nothing, so this class reports its results only from the notifyObservers
     * calls in sendHttpsRequest and its callbacks.
     */
    @Override
    protected void onReceive(int cmd, Map<String, String> requestParams, Bundle extraData, boolean success, int errCode, JSONObject response) {

    }

    public void verifyCaptcha(String ticket, String randstr) {
        Map<String, String> paramsList = new HashMap<>();
        paramsList.put("captcha_ticket", ticket);
        paramsList.put("captcha_randstr", randstr);
        // The request path is looked up in CMD_FILE_MAP under key 325, the same number used as the
        // observer command. An absent or empty path is rejected by the emptiness check in
        // sendHttpsRequest.
        sendHttpsRequest(Constants.HttpsConstants.CMD_FILE_MAP.get(325), paramsList);
    }

    private void sendHttpsRequest(final String cmd, final Map<String, String> paramsList) {
        final String domainName = SDKConfig.INSTANCE.getConfigParams().getCaptchaUrl();
        // Fails before any thread or network work when no captcha host is configured or the path
        // is empty, and reports error 10990102.
        if (TextUtils.isEmpty(domainName) || TextUtils.isEmpty(cmd)) {
            notifyObservers(325, false, 10990102, "");
            return;
        }
        // The request is started on the proto thread, so the caller returns at once. An exception
        // thrown while starting the request is caught below and reported with code -1.
        ThreadManager.getInstance().getProtoThreadHandler().post(() -> {
            try {
                HttpsEngine.getInstance().postHttpsRequestAsync(domainName.replaceAll("https://", "")
                        .replaceAll("http://", ""), ServerConstants.getPort(), cmd, RequestParamsUtil.buildRequestParams(paramsList), null, new HttpsEngine.HttpRequestListener() {
                    @Override
                    public void onSuccess(int responseCode, String responseData, Bundle extraData) {
                        LLog.reportTraceDebugLog(TAG, responseData);
                        // An empty or null body is reported as failure 10990105 before any JSON
                        // parsing.
                        if (TextUtils.isEmpty(responseData)) {
                            notifyObservers(325, false, 10990105, "");
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(responseData);
                            JSONObject responseObj = jsonObject.optJSONObject("data");
                            // Success requires a "data" object. optString yields "" when
                            // captcha_id is missing, so a success can still carry an empty id.
                            if (responseObj != null) {
                                String captchaId = responseObj.optString("captcha_id");
                                notifyObservers(325, true, responseCode, captchaId);
                            } else {
                                notifyObservers(325, false, responseCode, "");
                            }
                        } catch (Exception e) {
                            notifyObservers(325, false, responseCode, "");
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFail(int errorCode, Exception exception, Bundle extraData) {
                        // Transport failures forward the engine's own error code unchanged.
                        LLog.re(TAG, "server fail, errCode = " + errorCode);
                        notifyObservers(325, false, errorCode, "");
                    }
                });
            } catch (Exception e) {
                notifyObservers(325, false, -1, "");
                e.printStackTrace();
            }
        });
    }
}
