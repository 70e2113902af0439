/*
 * Shows error messages for numeric error codes and builds their display text. Every overload
 * funnels into one method that posts to the main thread and hands off to AbroadWidgetUtils or
 * DomesticWidgetUtils depending on SDKConfig.isForeign; only the abroad handler receives the
 * complex error. getFinalErrorMsg picks message text by priority and appends the code as
 * normalized by getFinalErrCode.
 */
package com.galnotra.sdk.common.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.galnotra.sdk.R
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.error.IComplexError
import com.galnotra.sdk.common.error.ServerErrorMsg
import kotlin.jvm.JvmStatic

object CommonWidgetUtils {

    /**
     * 处理错误码文案
     */
    @JvmStatic
    fun handleCommonError(context: Context?, errCode: Int) {
        handleCommonError(context, errCode, "")
    }

    /**
     * 处理错误码文案
     */
    @JvmStatic
    fun handleCommonError(context: Context?, errCode: Int, errMsg: String?) {
        handleCommonError(context, errCode, errMsg, null)
    }

    /**
     * 处理错误码文案
     */
    @JvmStatic
    fun handleCommonError(context: Context?, errCode: Int, complexError: IComplexError?) {
        handleCommonError(context, errCode, null, complexError)
    }

    /**
     * 处理错误文案
     */
    @JvmStatic
    fun handleCommonError(
        context: Context?, errCode: Int,
        errMsg: String?, complexError: IComplexError?
    ) {
        if (context == null) {
            return
        }

        try {
            // Posting to the main looper lets callers report errors from any thread while the
            // handlers run there; a null context returns earlier, so nothing is posted for it.
            Handler(Looper.getMainLooper()).post {
                if (SDKConfig.isForeign) {
                    AbroadWidgetUtils.handleCommonError(
                        context, errCode, errMsg, true,
                        complexError
                    )
                } else {
                    DomesticWidgetUtils.handleCommonError(
                        context, errCode, errMsg,
                        true
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun getFinalErrCode(errCode: Int): Int {
        // 负数及已是8位的错误码保持不变，其余加上 20000000
        return if (errCode < 0) {
            errCode
        } else {
            return if (errCode.toString().length == 8) {
                errCode
            } else errCode + 20000000
        }
    }

    @JvmStatic
    fun getFinalErrorMsg(
        context: Context?,
        errCode: Int,
        errMessage: String?,
        complexError: IComplexError? = null
    ): String {
        if (context == null) {
            return ""
        }

        var errMsg: String? = null

        // 本地设置错误码优先
        complexError?.run {
            errMsg = getErrorMsg(context, errCode)
        }

        // 其次显示后端返回的报错文案
        if (errMsg.isNullOrEmpty()) {
            errMsg = errMessage
        }
        if (TextUtils.isEmpty(errMsg)) {
            errMsg = ServerErrorMsg.get(errCode)
        }

        // 确保有错误码文案
        val isFilterErr = TextUtils.isEmpty(errMsg)
        // The fallback resource already embeds the raw code, so it is returned without the
        // normalized code appended.
        if (isFilterErr) {
            errMsg = context.getString(R.string.lilith_sdk_abroad_err_connection, "" + errCode)
        }

        // Example: code 5 with no complex error and server text Timeout returns Timeout(20000005).
        return if (isFilterErr) {
            errMsg ?: ""
        } else {
            // 将错误码补充到文案后面
            jointMsgAndCode(errMsg, getFinalErrCode(errCode))
        }
    }

    @JvmStatic
    fun jointMsgAndCode(msg: String?, errCode: Int): String {
        return "$msg($errCode)"
    }
}
