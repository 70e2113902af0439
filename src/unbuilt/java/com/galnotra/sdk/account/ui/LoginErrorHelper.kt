/*
 * Turns a failed login into the matching user-facing response. handleLoginError is the entry
 * point. It sorts the failure by exception type and errCode using the predicate functions, builds
 * the message with getLoginErrorTips, and then shows a toast, a plain alert, a switch-account
 * dialog or an activation dialog, or it launches the bind page. Later failures on the activation
 * and bind paths call handleLoginError again, so one error can lead to a chain of dialogs.
 * accountService is looked up on every access, while hideSwitchBtn is read only once.
 */
package com.galnotra.sdk.account.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galnotra.sdk.CustomerServiceInterface
import com.galnotra.sdk.account.AccountService
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.account.notification.AccountNotification
import com.galnotra.sdk.account.ui.loginbind.LoginBindActivity
import com.galnotra.sdk.account.ui.loginbind.LoginBindPageArguments
import com.galnotra.sdk.account.ui.view.getDisplayName
import com.galnotra.sdk.base.ActivityRecord
import com.galnotra.sdk.base.BaseActivity
import com.galnotra.sdk.base.channel.ChannelBehaviorScene
import com.galnotra.sdk.base.channel.ChannelServiceFactory
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.base.psp.CustomServiceFactory
import com.galnotra.sdk.base.spi.ServiceManager
import com.galnotra.sdk.base.ui.Alert
import com.galnotra.sdk.base.ui.Toasts
import com.galnotra.sdk.base.ui.showLoading
import com.galnotra.sdk.base.ui.text.concat
import com.galnotra.sdk.base.ui.text.makeLinkSpannable
import com.galnotra.sdk.biz.account_ui.R
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.error.CommonErrorHelper
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.GeneralException
import com.galnotra.sdk.core.async.putCallback
import com.galnotra.sdk.core.async.toException
import com.galnotra.sdk.startCustomerServiceBySdk
import java.util.concurrent.CancellationException
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

object LoginErrorHelper {

    /**
     * The delegate has no backing field, so every read of accountService asks ServiceManager for
     * the service again instead of caching it.
     */
    private val accountService: AccountService by object : ReadOnlyProperty<Any?, AccountService> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): AccountService =
            ServiceManager.getInstance().require(AccountService::class.java, null)
    }
    /**
     * Read once, when the object is first initialized. A channel setting that changes later does
     * not change whether switch-account buttons appear.
     */
    private val hideSwitchBtn: Boolean =
        ChannelServiceFactory.getInstance().isSceneHide(ChannelBehaviorScene.SwitchAccount)

    /**
     * 处理登录失败的错误
     */
    fun handleLoginError(
        activity: BaseActivity,
        e: Throwable,
        params: IAccountParams,
        onLoginSuccess: Function1<User, Unit>,
        onLoginFail: Function1<Throwable, Unit>,
        onLoginCancel: Function1<Throwable, Unit>,
        onSwitchAccount: Function1<Throwable, Unit>,
        onLoginBind: (Function1<GeneralException, Unit>)? = null,
    ) {
        // Cancellation ends the flow silently: no toast is shown and none of the callbacks run.
        if (e is CancellationException) return
        // This check runs before any message is built. When it matches, every recorded activity is
        // finished and a login-fail notification with TYPE_NONE is sent in place of any callback,
        // so none of the on* functions run.
        if (e is GeneralException && shouldAbortLogin(e)) {
            // 该类型错误出现后不应该再继续其余操作
            ActivityRecord.getInstance().finishAll()
            AccountNotification.notifyLoginFail(
                AccountNotification.LoginScene.LOGIN, LoginType.TYPE_NONE, e.errCode
            )
            return
        }

        // For anything that is not a GeneralException, getLoginErrorTips returns an empty string,
        // so the toast just below shows empty text before onLoginFail runs.
        val tips = getLoginErrorTips(activity, e, params)

        if (e !is GeneralException) {
            Toasts.show(activity, tips)
            onLoginFail(e)
            return
        }

        // In publication builds every GeneralException that was not aborted shows only its numeric
        // code as a toast and ends with onLoginFail. The dialog and bind branches are never reached.
        if (SDKConfig.isPublication()) {
            Toasts.show(activity, e.errCode.toString())
            onLoginFail(e)
            return
        }

        when {
            // The first matching branch wins. The alert codes (11001, 11201, 11204) and the
            // switch-account codes do not overlap, and 11201/11204 reach here only when custom
            // dialogs are off.
            shouldShowAlert(e) -> {
                showAlert(activity, tips) { onLoginFail(e) }
            }

            shouldShowShowSwitchAccount(e) -> {
                showSwitchAccount(
                    activity,
                    tips,
                    e,
                    { onSwitchAccount(e) },
                    { onLoginCancel(e) }
                )
            }

            // The failure handler given to the activation dialog calls handleLoginError again with
            // the params that the auto-login actually used. The original params are not reused.
            e.errCode == 11030 -> {
                showActivateAccount(
                    activity,
                    tips,
                    onLoginSuccess,
                    { throwable, newParams -> // 激活后自动登录失败时，使用新的 params 重新处理错误
                        handleLoginError(activity, throwable, newParams, onLoginSuccess, onLoginFail, onLoginCancel, onSwitchAccount, onLoginBind)
                    },
                    { onSwitchAccount(e) },
                    { onLoginCancel(e) }
                )
            }

            // onLoginBind runs synchronously first. Showing the bind page is posted to the main
            // looper, so it runs after the current call stack returns.
            e.errCode == 12010 || e.errCode == 12200 -> {
                onLoginBind?.invoke(e)
                Handler(Looper.getMainLooper()).post {
                    showLoginBind(
                        activity,
                        params,
                        e,
                        onLoginSuccess,
                        onLoginFail,
                        onLoginCancel,
                        onSwitchAccount,
                        onLoginBind
                    )
                }
            }

            else -> {
                // Any other code falls back to a toast plus onLoginFail.
                Toasts.show(activity, tips)
                onLoginFail(e)
            }
        }
    }

    /**
     * 开启自定义弹窗时，这些错误码直接终止后续登录操作
     */
    private fun shouldAbortLogin(e: GeneralException): Boolean {
        // Because of the && short-circuit, this always returns false when custom dialogs are
        // disabled, whatever the code.
        return SDKConfig.isShowCustomDialog() && when (e.errCode) {
            11005,
            11006,
            11201,
            11202,
            11203,
            11204 -> true
            else -> false
        }
    }

    /**
     * Codes answered with a single-button alert whose confirm button ends in onLoginFail.
     */
    fun shouldShowAlert(e: GeneralException): Boolean {
        return when (e.errCode) {
            11001,
            11201,
            11204 -> true

            else -> false
        }
    }

    /**
     * Codes answered with the switch-account dialog. Every code accepted by isLoginForbidden is
     * also in this list.
     */
    fun shouldShowShowSwitchAccount(e: GeneralException): Boolean {
        return when (e.errCode) {
            1,
            11029,
            11005,
            11006,
            11007,
            11202,
            11203 -> true

            else -> false
        }
    }

    /**
     * Used inside showSwitchAccount to choose the customer-support button over the cancel button.
     */
    fun isLoginForbidden(e: GeneralException): Boolean {
        return when (e.errCode) {
            11005,
            11006,
            11007 -> true

            else -> false
        }
    }

    /**
     * Not cancelable, so the only way out is the confirm button, which runs onConfirm.
     */
    private fun showAlert(activity: Activity, message: CharSequence, onConfirm: () -> Unit) {
        Alert.Builder(activity)
            .setCancelable(false)
            .setMessage(message)
            .setConfirmButton { _, _ ->
                onConfirm()
            }
            .show()
    }

    internal fun showSwitchAccount(
        activity: Activity,
        message: CharSequence,
        e: GeneralException,
        onSwitchAccount: () -> Unit,
        onCancel: () -> Unit,
    ) {
        // With dismiss-on-click off, each button handler has to dismiss the dialog itself before
        // running its callback.
        Alert.Builder(activity)
            .setCancelable(false)
            .setMessage(message)
            .setDismissOnClick(false)
            .also {
                // When the channel hides switching, the dialog has only the negative button.
                if (!hideSwitchBtn) {
                    it.setPositiveButton(R.string.lilith_sdk_new_switch_account) { d, _ ->
                        d.dismiss()
                        onSwitchAccount()
                    }
                }
            }
            .also { builder ->
                if (isLoginForbidden(e) && !SDKConfig.isPublication()) {
                    // Opens customer service with the scene tag "login_forbidden". This handler
                    // neither dismisses the dialog nor calls onCancel, so the dialog stays on
                    // screen afterwards.
                    builder.setNegativeButton(R.string.lilith_sdk_account_profile_contact_support) { d, _ ->
                        (CustomServiceFactory.getInstance() as CustomerServiceInterface)
                            .startCustomerServiceBySdk("login_forbidden")
                    }
                } else {
                    // Chosen when the code is not a forbidden one, or in publication builds. It
                    // dismisses the dialog and reports a cancel.
                    builder.setNegativeButton(R.string.lilith_sdk_cancel_login) { d, _ ->
                        d.dismiss()
                        onCancel()
                    }
                }
            }
            .show()
    }

    private fun showActivateAccount(
        activity: Activity,
        message: CharSequence,
        onLoginSuccess: (User) -> Unit,
        onLoginFail: (Throwable, IAccountParams) -> Unit,
        onSwitchAccount: () -> Unit,
        onCancel: () -> Unit,
    ) {
        // Captured by the positive-button lambda through a getter, so that a successful activation
        // can dismiss this dialog. It is assigned by show() below, before any click can happen.
        var alert: Alert? = null
        Alert.Builder(activity)
            .setCancelable(false)
            .setDismissOnClick(false)
            .setCloseButton(true) {
                // The close button cancels the dialog and reports the login as cancelled.
                it.cancel()
                onCancel()
            }
            .setMessage(message)
            .setPositiveButton(R.string.lilith_sdk_account_activate) { _, _ ->
                activateAccount(activity, { alert }, onLoginSuccess, onLoginFail)
            }
            .also {
                // When the channel hides switching, only the activate and close controls remain.
                if (!hideSwitchBtn) {
                    it.setNegativeButton(R.string.lilith_sdk_new_switch_account) { d, _ ->
                        d.dismiss()
                        onSwitchAccount()
                    }
                }
            }
            .also {
                alert = it.show()
            }
    }

    /**
     * 请确保 IAccountParams 是可以自动登录的
     */
    private fun autoLogin(
        activity: Activity,
        onLoginSuccess: (User) -> Unit,
        onLoginFail: (Throwable, IAccountParams) -> Unit,
        params: IAccountParams
    ) {
        // The loading indicator is dismissed on both outcomes. On failure the same params are
        // handed back so the error can be handled again with them.
        val loading = activity.showLoading()
        accountService.loginOrRegister(activity, params) { result ->
            loading.dismiss()
            when (result) {
                is CallResult.Success -> {
                    onLoginSuccess(result.data)
                }

                is CallResult.Error -> {
                    onLoginFail(result.toException(), params)
                }
            }
        }
    }

    private fun activateAccount(
        activity: Activity,
        getAlert: () -> Alert?,
        onLoginSuccess: (User) -> Unit,
        onLoginFail: (Throwable, IAccountParams) -> Unit,
    ) {
        val loading = activity.showLoading()
        // On success the activation alert is dismissed and a login starts with the loginParams
        // from the result. On error the alert stays open, so the user can press activate again.
        accountService.activeAccount { result ->
            loading.dismiss()
            when (result) {
                is CallResult.Success -> {
                    getAlert()?.dismiss()
                    autoLogin(activity, onLoginSuccess, onLoginFail, result.data.loginParams)
                }

                is CallResult.Error -> {
                    // Code 12021 gets its own activation-failure string. Every other code goes
                    // through the common error helper.
                    val message: CharSequence = if (result.errCode == 12021) {
                        activity.getString(R.string.lilith_sdk_account_activate_fail)
                    } else {
                        CommonErrorHelper.getErrorTips(activity, result.errCode, result.errMsg)
                    }
                    Toasts.show(activity, message)
                }
            }
        }
    }

    private fun showLoginBind(
        activity: BaseActivity,
        params: IAccountParams,
        e: GeneralException,
        onLoginSuccess: (User) -> Unit,
        onLoginFail: (Throwable) -> Unit,
        onLoginCancel: (Throwable) -> Unit,
        onSwitchAccount: (Throwable) -> Unit,
        onLoginBind: (Function1<GeneralException, Unit>)? = null,
    ) {
        // The original params are stored on LoginBindActivity before launch so the bind page can
        // reuse them.
        LoginBindActivity.setPreAuthParams(params)
        // Values from the extra map are type-checked one by one. A missing key or a wrong type
        // gives false or null, and canBind and skipPhoneVerify are true only when the stored value
        // equals true.
        val extra = (e.extra as? ExtraInfo)?.extra
        val intent = Intent(activity, LoginBindActivity::class.java)
        // 12010 marks the current open id as the one being bound. 12200 takes the same path with
        // this flag set to false.
        val isThirdPartyNeedBinding: Boolean = e.errCode == 12010

        val canBind = extra?.get("canBind") == true
        val skipPhoneVerify = extra?.get("skipPhoneVerify") == true
        val phoneToken = extra?.get("phoneToken") as? String
        val maskPhone = extra?.get("maskPhone") as? String
        val cryptoPhone = extra?.get("cryptoPhone") as? String

        // Null unless the stored value is a LoginType. Otherwise it is that type's display name
        // with the substring 账号 removed.
        var loginType: String? = extra?.get("loginType")?.let {
            (it as? LoginType)?.getDisplayName()?.toString()?.replace("账号", "")
        }

        intent.putExtra(
            "params",
            LoginBindPageArguments(
                isCurrentOpenId = isThirdPartyNeedBinding,
                curAuthType = loginType,
                maskPhone = maskPhone,
                cryptoPhone = cryptoPhone,
                canBind = canBind,
                skipPhoneVerify = skipPhoneVerify,
                phoneToken = phoneToken,
            )
        )
        // The page result comes back through this callback on the intent. On success the user is
        // read from UserManager, and a missing user is reported as a GeneralException with code
        // 10020019.
        intent.putCallback { result ->
            when (result) {
                is CallResult.Success -> {
                    val currentUser = UserManager.getInstance().currentUser
                    if (currentUser == null) {
                        onLoginFail(GeneralException(10020019, "user is null"))
                    } else {
                        // 绑定成功后直接进game
                        onLoginSuccess(currentUser)
                    }
                }

                is CallResult.Error -> {
                    // -9 直接回调登录失败，其余错误重新走一遍错误处理流程
                    if (result.errCode == -9) {
                        // Code -9 ends the flow with onLoginFail. Any other error goes through
                        // handleLoginError again with the original params, so the bind page can be
                        // shown again.
                        onLoginFail(result.toException())
                    } else {
                        handleLoginError(
                            activity,
                            result.toException(),
                            params,
                            onLoginSuccess,
                            onLoginFail,
                            onLoginCancel,
                            onSwitchAccount,
                            onLoginBind
                        )
                    }
                }
            }
        }
        // Launched from the given activity. All later flow happens in the callback above.
        activity.startActivity(intent)
    }


    /**
     * Returns an empty string for cancellations, for non-GeneralException errors, for code 139,
     * and for code 10020016 during an AutoLoginParams login. That last case only logs the login
     * type.
     */
    internal fun getLoginErrorTips(context: Context, e: Throwable, params: IAccountParams? = null): CharSequence {
        if (e is CancellationException) return ""
        if (e !is GeneralException) return ""
        if (params is AutoLoginParams && e.errCode == 10020016) {
            // 静默登录时，登录方式被禁用则不弹提示
            LLog.w("LoginErrorHelper", "login type disabled: ${params.type}")
            return ""
        }

        // Falls back to 0L when the extra has no appUid, so the label then reads, for example,
        // "(UID: 0)".
        val appUid: Any = (e.extra as? ExtraInfo)?.extra?.get("appUid") ?: 0L

        // Foreign configs label the id "UID" and others use the localized label. The text is
        // turned into a link spannable.
        val uidTips = makeLinkSpannable(
            if (SDKConfig.isForeign()) {
                "(UID: $appUid)"
            } else {
                "(编号: $appUid)"
            }
        )

        // Codes 1 and 11203 share one string, 11001 and 11201 share another, and 11010 and 11023
        // also share one. Only 11006 and 11030 append the uid label.
        return when (e.errCode) {
            1, 11203 -> {
                context.getString(R.string.lilith_sdk_abroad_register_forbid_for_ip)
            }

            11001, 11201 -> context.getString(R.string.lilith_sdk_abroad_register_or_login_forbid)

            11204 -> {
                context.getString(R.string.lilith_sdk_abroad_login_register_forbid_for_ip)
            }

            11006 -> {
                concat(context.getString(R.string.lilith_sdk_abroad_server_user_forbidden), uidTips)
            }

            11007 -> {
                context.getString(R.string.lilith_sdk_abroad_server_user_login_risk)
            }

            11005 -> {
                context.getString(R.string.lilith_sdk_abroad_server_user_register_risk)
            }

            11010 -> {
                context.getString(R.string.lilith_sdk_verify_code_fail)
            }

            11023 -> {
                context.getString(R.string.lilith_sdk_verify_code_fail)
            }
            11401 -> {
                context.getString(R.string.lilith_sdk_abroad_server_lilith_login_valid_failed)
            }

            11409 -> {
                context.getString(R.string.lilith_sdk_third_phone_verify_failed)
            }

            11030 -> {
                // A missing or non-String endTime becomes an empty string that is formatted into
                // the activation text. For example, endTime "X" fills the placeholder with X, and
                // the uid label follows.
                val endTime = (e.extra as? ExtraInfo)?.extra?.get("endTime") as? String ?: ""
                val prefix = context.getString(R.string.lilith_sdk_account_activate_content, endTime)
                concat(prefix, uidTips)
            }

            139 -> {
                ""
            }

            11008 -> {
                context.getString(R.string.lilith_sdk_send_captcha_fail)
            }

            11202 -> {
                context.getString(R.string.lilith_park_sdk_uiless_forbidden_register)
            }

            else -> {
                // Codes not listed here take their text from CommonErrorHelper.
                CommonErrorHelper.getErrorTips(context, e)
            }
        }
    }
}
