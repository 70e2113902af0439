/*
 * Turns a numeric error code into a user-facing message and shows it as a long toast centered on
 * screen. Listed codes map either to string resources or to fixed Chinese text. Any other code
 * falls back first to the caller's message, then to ServerErrorMsg, and then, if allowed, to a
 * generic unknown-error resource that carries the code. A message found in any of these ways
 * except the generic one gets the code joined on by CommonWidgetUtils.jointMsgAndCode. The final
 * text is shown and also written to the debug log; nothing is returned.
 */
package com.galnotra.sdk.common.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.galnotra.sdk.R;
import com.galnotra.sdk.common.error.ServerErrorMsg;
import com.galnotra.sdk.common.widget.CommonToast;

/**
 * 通用的提示
 */

public class DomesticWidgetUtils {
    /**
     * Tag used only by the debug log line written after a toast is shown.
     */
    private static final String TAG = "WidgetUtils";

    /**
     * Shorthand with no caller message and unknown codes allowed, so an unlisted code with no
     * ServerErrorMsg entry still shows the generic unknown-error text, e.g. code 5 shows that text
     * with "5" in it.
     */
    public static void handleCommonError(Context context, int code) {
        handleCommonError(context, code, null, true);
    }

    /**
     * A null context returns at once, since both the resource lookups and the toast need it. The
     * errorMsg and handleUnknownErrorCode arguments are read only in the default branch, so a
     * listed code always uses its own message even if the caller passes one.
     */
    public static void handleCommonError(Context context, int code, String errorMsg, boolean handleUnknownErrorCode) {
        if (context == null) {
            return;
        }

        String msgString = null;
        // msgString 确实表示未知异常
        boolean codeNotMatched = false;
        // Several codes share one message by stacking case labels, e.g. -3 and 107 both give the
        // illegal-token resource. Every group ends in break, so the order of the cases does not
        // change the result.
        switch (code) {
            case -3:
            case 107: {
                msgString = context.getString(R.string.lilith_sdk_domestic_err_token_illegal);
            }
            break;
            case -2: {
                msgString = context.getString(R.string.lilith_sdk_domestic_err_network);
            }
            break;
            // Code 0 leaves msgString null, so neither the join nor the toast runs and the call
            // has no visible effect.
            case 0: {

            }
            break;
            case 101: {
                msgString = context.getString(R.string.lilith_sdk_domestic_err_user_not_found);
            }
            break;
            case 103: {
                msgString = context.getString(R.string.lilith_sdk_domestic_err_user_registered);
            }
            break;
            case 127:
            case 12013: {
                msgString = context.getString(R.string.lilith_sdk_domestic_identify_check_unpass);
            }
            break;
            case 132: {
                msgString = context.getString(R.string.lilith_sdk_err_send_code_error);
            }
            break;
            case 134: {
                msgString = context.getString(R.string.lilith_sdk_err_sms_limit);
            }
            break;
            case 137:
            case 11006: {
                msgString = context.getString(R.string.lilith_sdk_sp_uiless_domestic_bind_user_forbidden);
            }
            break;
            case 140: {
                msgString = context.getString(R.string.lilith_sdk_domestic_identify_already);
            }
            break;
            case 141: {
                msgString = context.getString(R.string.lilith_sdk_domestic_identify_userid_too_much);
            }
            break;
            case 142: {
                msgString = context.getString(R.string.lilith_sdk_domestic_identify_too_much);
            }
            break;
            case 158: {
                msgString = context.getString(R.string.lilith_sdk_domestic_identify_account_has_bind);
            }
            break;
            case 164: {
                msgString = context.getString(R.string.lilith_sdk_domestic_update_ali_error_no_platform_account);
            }
            break;
            case 165: {
                msgString = context.getString(R.string.lilith_sdk_domestic_update_ali_error_has_bound);
            }
            break;
            case 204: {
                msgString = context.getString(R.string.lilith_sdk_domestic_no_identity_info);
            }
            break;
            case 211: {
                msgString = context.getString(R.string.lilith_sdk_domestic_faceid_identity_error);
            }
            break;

            // Codes 901 to 910 and 1001 share one fixed server-error text. Literals like this one
            // are used as written, unlike the entries above that go through context.getString.
            case 901:
            case 902:
            case 903:
            case 904:
            case 905:
            case 906:
            case 907:
            case 908:
            case 909:
            case 910:
            case 1001:
            {
                msgString = "服务器内部错误，请联系客服处理。";
            }
            break;

            case 11008:
            case 12110: {
                msgString = "验证码发送失败，请稍后再试。";
            }
            break;
            case 11009: {
                msgString = "发送验证码过于频繁，请稍后再试。";
            }
            break;
            case 11010:
            case 11023:
            case 11401: {
                msgString = "验证码错误，请重新输入。";
            }
            break;
            case 11013:
            case 11014: {
                msgString = "手机号码与当前账号不匹配。";
            }
            break;
            case 11022: {
                msgString = "验证码发送次数已达上限，请联系客服处理。";
            }
            break;
            case 11028: {
                msgString = "验证未通过，请重试。";
            }
            break;
            case 11029: {
                msgString = "验证码尝试错误次数已达上限，请稍后再次尝试。";
            }
            break;
            case 11031:
            case 11032:
            case 11034: {
                msgString = "免验证码授权失败。";
            }
            break;
            case 11402:
            case 11403:
                msgString = "你需要验证当前已绑定的社交账号，才能继续此功能。";
                break;
            case 11404:
                msgString = "校验失败";
                break;
            case 11406:
                msgString = "绑定失败，请重试。";
                break;
            case 12003:
                msgString = "您当前的账号已有其他绑定关系，请勿重复操作。";
                break;
            case 12004:
            case 12005: {
                msgString = "请求参数错误，请联系客服处理。";
            }
            break;
            case 12010: {
                msgString = "当前账号不存在，请联系客服处理。";
            }
            break;
            case 12014:
            case 12015: {
                msgString = "当前账号已完成实名认证。";
            }
            break;
            case 12016:
            case 12017: {
                msgString = "账号状态异常，请联系客服处理。";
            }
            break;
            case 12019: {
                msgString = "实名失败次数已达上限。";
            }
            break;
            case 12020: {
                msgString = "账号注销失败，请稍后再次尝试或联系客服。";
            }
            break;
            case 12021: {
                msgString = "抱歉，你的账号激活请求失败，请稍后再次尝试或联系客服。";
            }
            break;
            case 12107: {
                msgString = "实名认证操作过于频繁，请稍后再试。";
            }
            break;
            case 12906:
                msgString = "账号未绑定Lilith账号";
                break;
            case 13001:
                msgString = "订单票据验证失败。";
                break;
            case 13002:
                msgString = "微信支付失败。";
                break;
            case 13004:
                msgString = "支付宝支付失败。";
                break;
            case 13020:
                msgString = "操作过于频繁，请稍后再试。";
                break;
            case 13024:
            case 13025:
                msgString = "当前支付存在风险，请联系客服。";
                break;
            case 13026:
                msgString = "当前账号已解约免密支付。如需使用免密支付请重新进行签约。";
                break;
            case 13027:
                msgString = "支付宝免密解约失败";
                break;
            case 13028:
                msgString = "已完成支付宝免密支付签约。";
                break;
            case 13029:
                msgString = "创建订单失败，请稍后再次尝试。";
                break;

            default: {
                // The caller's errorMsg is tried first; ServerErrorMsg is only consulted when that
                // message is null or empty.
                msgString = errorMsg;
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = null;
                }

                if (TextUtils.isEmpty(msgString)) {
                    msgString = ServerErrorMsg.get(code);
                }

                // Setting codeNotMatched to true marks the generic text, which already holds the
                // code through its format argument, so the join after the switch is skipped and
                // the code does not appear twice. With the flag false and no message found,
                // msgString stays empty and no toast follows.
                if (handleUnknownErrorCode) {
                    if (!TextUtils.isEmpty(msgString)) {
                        codeNotMatched = false;
                    } else {
                        // The code is turned into a string for the format argument, e.g. 99999
                        // becomes "99999" inside the unknown-error resource text.
                        msgString = context.getString(R.string.lilith_sdk_domestic_err_unknown, "" + code);
                        codeNotMatched = true;
                    }
                }

            }
            break;
        }

        // msgString 确实表示未知异常
        if (!codeNotMatched && !TextUtils.isEmpty(msgString)) {
            // This runs for every named case, and for the default branch when errorMsg or
            // ServerErrorMsg gave a message. Code 0, and an unmatched code with no message when
            // handleUnknownErrorCode is false, keep no message and show nothing.
            msgString = CommonWidgetUtils.jointMsgAndCode(msgString, code);
        }

        // This check is repeated because the switch can end with msgString null or empty (code 0,
        // or an unmatched code with handleUnknownErrorCode false). The log line runs only when a
        // toast was actually shown, and it records the final text with the code joined on.
        if (!TextUtils.isEmpty(msgString)) {
            CommonToast.makeCommonText(context, msgString, Toast.LENGTH_LONG).showAtCenter();
            LLog.d(TAG, "errMsg = " + msgString);
        }
    }
}
