/*
 * Renders the login agreement sentence, with a tappable link per agreement URL, into a TextView,
 * and uses a CheckBox as the consent gate. The text is built once in init from the current
 * UserAgreementService links and SDKConfig flags. Tapping the text forwards a click to the
 * CheckBox. ensureAgreementChecked runs the caller's action at once if the box is ticked;
 * otherwise it shows a dialog whose confirm button ticks the box first and then runs the action.
 */
package com.galnotra.sdk.account.ui.view

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.widget.CheckBox
import android.widget.TextView
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.ConfigParmsInfo
import com.galnotra.sdk.base.ui.Alert
import com.galnotra.sdk.base.ui.text.LinkSpan
import com.galnotra.sdk.base.ui.view.doOnClick
import com.galnotra.sdk.biz.account_ui.R
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.compliance.useragreement.UserAgreementService

/**
* 处理登录的用户协议
* @property checkBox CheckBox
*/
internal class LoginAgreement(
    val checkBox: CheckBox,
    textView: TextView,
) {
    private val userAgreementService: UserAgreementService by inject()

    private val configParams: ConfigParmsInfo get() = SDKConfig.configParams
    val userAgreementLinks: List<Pair<String, String>>
        get() {
            // Always yields the same two pairs; a missing URL is only logged and becomes ""
            // instead of failing.
            val agreement = userAgreementService.getUserAgreement()
            if (agreement?.termUrl.isNullOrEmpty() || agreement?.privacyUrl.isNullOrEmpty()) {
                LLog.e(TAG, "user agreement is null or empty: $agreement")
            }
            return listOf(
                "用户协议" to (agreement?.termUrl ?: ""),
                "隐私条款" to (agreement?.privacyUrl ?: "")
            )
        }

    init {
        val context = checkBox.context
        val links = userAgreementLinks
        val spannableStringBuilder = SpannableStringBuilder()
        if (SDKConfig.isPublication) spannableStringBuilder.append("同意")
        else spannableStringBuilder.append("我已阅读并同意")
        // With n links, entries before the second-to-last get "、" and the second-to-last gets "及";
        // for two links index 0 equals size-2, giving 《A》及《B》.
        links.forEachIndexed { index, pair ->
            spannableStringBuilder.append("《${pair.first}》", LinkSpan(pair.second), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            if (index < links.size - 2) {
                spannableStringBuilder.append("、")
            } else if (index == links.size - 2) {
                spannableStringBuilder.append("及")
            }
        }
        // Publication builds get neither the comma nor the suffix text.
        if (!SDKConfig.isPublication) {
            spannableStringBuilder.append("，")
            spannableStringBuilder.append(getSuffixText(context))
        }
        textView.apply {
            // LinkMovementMethod lets the LinkSpan ranges receive taps; the transparent highlight
            // hides the press highlight.
            movementMethod = LinkMovementMethod()
            text = spannableStringBuilder
            highlightColor = Color.TRANSPARENT
            // Forwarding to performClick toggles the box as if it had been tapped directly.
            doOnClick {
                checkBox.performClick()
            }
        }
    }

    fun getSuffixText(context: Context): String {
        // The message resource depends on isForbiddenLoginOrRegister, and a full stop is always
        // appended.
        val suffix = if (SDKConfig.configParams.isForbiddenLoginOrRegister) {
            R.string.lilith_sdk_sp_uiless_domestic_login_content_forbidden
        } else {
            R.string.lilith_sdk_sp_uiless_domestic_login_content
        }
        return "${context.getString(suffix)}。"

    }

    /**
     * 检查用户协议是否已勾选，如果没有则弹对话框
     * @param then Function0<Unit>
     */
    fun ensureAgreementChecked(then: () -> Unit) {
        // Already ticked: the action runs at once and no dialog is shown.
        if (checkBox.isChecked) {
            then()
            return
        }
        val context = checkBox.context
        Alert.Builder(context)
            .setCancelable(false)
            .setCloseButton(true)
            .setMessage(R.string.lilith_sdk_login_agreement_alert)
            .setPositiveButton(R.string.lilith_sdk_abroad_protocol_ok) { _, _ ->
                checkBox.isChecked = true
                // The box is ticked before the action runs, so a later call goes straight through.
                then()
            }
            .show()
    }

    companion object {
        const val TAG = "LoginAgreement"
    }
}
