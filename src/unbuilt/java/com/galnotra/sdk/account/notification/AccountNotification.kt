/*
 * Relays account results (login, bind, app token) to the public observer bus as numeric commands;
 * bind results also go out as a broadcast limited to the app's own package. A login success first
 * passes an identity gate. If identification is needed, only the identify screen is shown. When
 * identification ends (cmd 8, seen by the observer registered in init), the current user is
 * reported again as an AUTO success. The volatile didNotifyLoginSuccess flag is shared by the
 * success and failure paths. After the first success, later AUTO results use cmd 6 instead of cmd
 * 3. An abort marks LoginAbortSignal before sending the failure.
 */
package com.galnotra.sdk.account.notification

import android.content.Intent

import com.galnotra.sdk.account.AccountService
import com.galnotra.sdk.account.AccountServiceFactory
import com.galnotra.sdk.account.report.LoginUiFunnel
import com.galnotra.sdk.account.ui.AccountNavigator
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.ComplicanceMode
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.base.observer.BaseObserver
import com.galnotra.sdk.base.observer.Observables
import com.galnotra.sdk.base.spi.ServiceManager
import com.galnotra.sdk.common.constant.BroadcastConstants
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.CallResult

import kotlin.jvm.JvmStatic
import kotlin.properties.ReadOnlyProperty

object AccountNotification {
    /**
     * The lambda-based ReadOnlyProperty runs on every read, so each access calls
     * ServiceManager.require again; nothing is cached here.
     */
    private val accountService: AccountService by ReadOnlyProperty<Any?, AccountService> { _, _ ->
        ServiceManager.getInstance().require(AccountService::class.java, null)
    }
    private const val TAG = "AccountNotification"

    /**
     * 标记是否已发出过登录成功通知。已发出后，自动登录场景的结果走切换账号回调 (cmd 6)。
     */
    @Volatile
    private var didNotifyLoginSuccess = false

    /**
     * Runs when the object is first accessed, so the cmd 8 observer exists only after some member
     * of AccountNotification has been touched.
     */
    init {
        Observables.getPublic().addObserver(object : BaseObserver() {
            override fun onUpdate(cmd: Int, data: Array<out Any>?) {
                when (cmd) {
                    // 实名认证结束
                    8 -> {
                        onIdentify()
                    }
                }
            }

            fun onIdentify() {
                // Foreign builds other than Vietnam do not re-send login success after
                // identification.
                if (SDKConfig.isForeign && !SDKConfig.isVietnam) {
                    return
                }
                val currentUser = accountService.currentUser ?: return
                // Reported as AUTO, so if a success was already sent this goes out as cmd 6,
                // otherwise as cmd 3.
                notifyLoginSuccess(LoginScene.AUTO, currentUser)
            }
        })
    }

    /**
     * 绑定成功通知；forceBind 时按自动登录成功处理。
     */
    fun notifyBindSuccess(user: User, type: LoginType, forceBind: Boolean) {
        // A forced bind is reported as an automatic login success and goes through the identity
        // gate like any login.
        if (forceBind) {
            notifyLoginSuccess(LoginScene.AUTO, user)
        } else {
            notifyBindSuccess(type)
        }
    }

    fun notifyBindSuccess(loginType: LoginType) {
        val currentUser = AccountServiceFactory.getInstance().currentUser
        if (currentUser == null) {
            LLog.w(TAG, "notifyBindSuccess: current user is null")
            return
        }
        // Cmd 4 success payload: success=true, uid, token (null becomes ""), login type, error
        // code 0.
        Observables.getPublic().notifyCmd(
            4,
            true,
            currentUser.appUid,
            currentUser.appToken ?: "",
            loginType,
            0
        )

        // Observers have already been told at this point; only the broadcast is skipped when there
        // is no context.
        val ctx = SDKConfig.context ?: return
        val intent = Intent(BroadcastConstants.getRequiredOutsideAction(ctx)).setPackage(ctx.packageName)
            .putExtra("type", 1001)
            .putExtra("success", true)
            .putExtra("uid", currentUser.appUid)
            .putExtra("token", currentUser.appToken)
            .putExtra("login_type", loginType)
        ctx.sendBroadcast(intent)
    }

    fun notifyBindFail(type: LoginType, errCode: Int, forceBind: Boolean) {
        if (forceBind) {
            // The caller's errCode is dropped; a forced bind failure is always reported as an AUTO
            // login failure with -6.
            notifyLoginFail(LoginScene.AUTO, type, -6)
        } else {
            notifyBindFail(errCode)
        }
    }

    fun notifyBindFail(errCode: Int) {
        // Failure payload uses uid 0, an empty token and TYPE_NONE, so only errCode carries
        // information.
        Observables.getPublic().notifyCmd(
            4,
            false,
            0L,
            "",
            LoginType.TYPE_NONE,
            errCode,
        )
        val ctx = SDKConfig.context ?: return
        val intent = Intent(BroadcastConstants.getRequiredOutsideAction(ctx)).setPackage(ctx.packageName)
            .putExtra("type", 1001)
            .putExtra("success", false)
        ctx.sendBroadcast(intent)
    }

    /**
     * 通知 App Token 已失效。
     */
    @JvmStatic
    fun notifyAppTokenInvalid() {
        // Cmd 59 is sent with no extra data.
        Observables.getPublic().notifyObservers(arrayOf<Any>(59))
    }

    /**
     * 通知 App Token 已刷新。
     *
     * @param appUid   用户 App UID
     * @param appToken 新的 App Token
     * @param scene    刷新场景
     */
    @JvmStatic
    fun notifyAppTokenRefreshed(appUid: Long, appToken: String?, scene: Int) {
        // Nothing is sent for an empty or null token, or for uid <= 0; for example, uid 0 with any
        // token sends no event.
        if (!appToken.isNullOrEmpty() && appUid > 0) {
            Observables.getPublic().notifyObservers(
                arrayOf<Any?>(
                    60,
                    SDKConfig.configParams.appId,
                    appUid,
                    appToken,
                    scene
                )
            )
        }
    }

    @JvmStatic
    fun notifyCurrentUserAppTokenRefreshed(scene: Int) {
        val currentUser = AccountServiceFactory.getInstance().currentUser
        if (currentUser == null) {
            LLog.w(TAG, "notifyAppTokenRefreshed: current user is null")
        } else {
            notifyAppTokenRefreshed(currentUser.appUid, currentUser.appToken, scene)
        }
    }

    // ---- 登录中断 ----------------------------

    /**
     * 返回一个 [LoginAbortSignal.Watcher]，供调用方包住异步登录流程，
     * 用来判断流程期间是否发生过登录中断。
     */
    internal fun newLoginAbortWatcher(): LoginAbortSignal.Watcher = LoginAbortSignal.newWatcher()

    /**
     * 登录中断时调用：标记中断信号，再发出登录失败回调。
     */
    internal fun notifyLoginAborted(scene: LoginScene, loginType: LoginType, errCode: Int) {
        LoginAbortSignal.markAborted()
        notifyLoginFail(scene, loginType, errCode)
    }

    /**
     * @param loginResult 登录结果
     */
    fun notifyLoginResult(
        notifySwitchAccount: Boolean,
        notifyOnSuccess: Boolean,
        notifyOnFail: Boolean,
        loginType: LoginType,
        loginResult: CallResult<out User, *>?
    ) {
        val scene = if (notifySwitchAccount) LoginScene.SWITCH_ACCOUNT else LoginScene.LOGIN
        // Only a CallResult.Success counts as success. A null result, or any other result, counts
        // as failure. For example, loginResult=null with notifyOnFail=true sends a failure with
        // -6.
        if (notifyOnSuccess && loginResult is CallResult.Success) {
            notifyLoginSuccess(scene, loginResult.data)
        }
        if (notifyOnFail && loginResult !is CallResult.Success) {
            notifyLoginFail(scene, loginType, -6)
        }
    }

    /**
     * 通知登录成功；需要实名认证时先展示认证界面，不发出登录成功通知。
     *
     * @param loginType 本次登录使用的 login type，默认取用户的 login type。
     */
    fun notifyLoginSuccess(scene: LoginScene, user: User, loginType: LoginType = user.loginType) {
        // When identification is required, doNotifyLoginSuccess is not called now. The success is
        // sent later from the cmd 8 observer, as AUTO.
        showIdentifyIfNeeded(user) {
            doNotifyLoginSuccess(scene, user, loginType)
        }
    }

    fun notifyLoginFail(scene: LoginScene, loginType: LoginType, errCode: Int) {
        // Routing: SWITCH_ACCOUNT always uses cmd 6, LOGIN always uses cmd 3, and AUTO uses cmd 6
        // only after an earlier success has been sent.
        if (scene == LoginScene.SWITCH_ACCOUNT || (scene == LoginScene.AUTO && didNotifyLoginSuccess)) {
            // 切换账号，或已通知过登录成功后的自动登录：走切换账号回调。
            Observables.getPublic().notifyCmd(6, false, loginType, errCode)
        } else {
            Observables.getPublic().notifyCmd(3, false, loginType, errCode)
        }
        // 登录回调上报（失败分支，上报 errCode）。
        LoginUiFunnel.loginCallbackFailed(errCode)
    }

    private fun doNotifyLoginSuccess(
        scene: LoginScene,
        user: User,
        loginType: LoginType = user.loginType
    ) {
        // Same routing as notifyLoginFail. The cmd 6 branch passes user.loginType and ignores the
        // loginType argument. Only cmd 3 carries the caller's loginType and the user's IP.
        if (scene == LoginScene.SWITCH_ACCOUNT || (scene == LoginScene.AUTO && didNotifyLoginSuccess)) {
            // 切换账号，或已通知过登录成功后的自动登录：走切换账号回调。
            Observables.getPublic().notifyCmd(
                6,
                user.appUid,
                user.appToken ?: "",
                user.loginType
            )
        } else {
            // 首次登录成功
            Observables.getPublic().notifyCmd(
                3,
                user.appUid,
                user.appToken ?: "",
                loginType,
                user.userInfo.ip ?: ""
            )
        }
        // Set after notifying, so the first AUTO success itself still goes out as cmd 3; nothing
        // shown here resets the flag.
        didNotifyLoginSuccess = true
        // 登录回调上报（成功分支）。
        LoginUiFunnel.loginCallbackSuccess()
        ImHelper.saveUserInfoForIM(user.appUid)
    }

    private fun showIdentifyIfNeeded(user: User, otherwise: () -> Unit) {
        // Vietnam real-name check: the user is unidentified, and either the config flag is on or
        // compliance mode is VIETNAM.
        val needIdentify = SDKConfig.isVietnam &&
                !user.userInfo.isIdentified &&
                (SDKConfig.readOnlyConfigBundle.getBoolean("lilith_sdk_is_vietnam_force_realname", false)  || SDKConfig.isComplicanceMode == ComplicanceMode.VIETNAM)

        // Phone check applies only to users who are already identified but lack Vietnam phone
        // verification.
        val needPhoneVerify =
            SDKConfig.isVietnam &&
                    user.userInfo.isIdentified &&
                    !user.userInfo.isVietnamPhoneVerify &&
                    (SDKConfig.readOnlyConfigBundle.getBoolean("lilith_sdk_is_vietnam_verify_phone", false)  || SDKConfig.isComplicanceMode == ComplicanceMode.VIETNAM)
        // In domestic builds, every unidentified user is stopped here, regardless of config flags.
        val needIdentifyDomestic = !SDKConfig.isForeign && !user.userInfo.isIdentified
        if (needIdentify || needPhoneVerify || needIdentifyDomestic) {
            LLog.i(TAG, "showIdentifyIfNeeded: need identify")
            // otherwise() is not called on this branch, so no success event is sent for now.
            AccountNavigator.showIdentify(null)
        } else {
            LLog.i(TAG, "showIdentifyIfNeeded: no need identify")
            otherwise()
        }
    }

    /**
     * The scene, together with didNotifyLoginSuccess, decides whether results go out as cmd 3 or
     * cmd 6.
     */
    enum class LoginScene {
        /**
         * 默认的登录场景。
         */
        LOGIN,

        /**
         * 切换账号造成的登录场景。
         */
        SWITCH_ACCOUNT,

        /**
         * 自动登录。
         */
        AUTO,
    }
}
