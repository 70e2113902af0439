/*
 * Builds the profile screen state from the current account, SDK config flags and channel switches,
 * and publishes it through a read-only StateFlow. The flow holds Loading until reload() is first
 * called, so the screen must trigger that first load itself. After that, each reload() replaces
 * the whole state with either NotLoggedIn or a fresh Data snapshot. When the VIP entrance is shown
 * at construction, a red-point callback is registered that calls reload() again, and it is
 * unregistered when the ViewModel is cleared.
 */
package com.galnotra.sdk.account.ui.profile

import androidx.lifecycle.ViewModel
import com.galnotra.sdk.account.AccountService
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.base.channel.ChannelBehaviorScene
import com.galnotra.sdk.base.channel.ChannelServiceFactory
import com.galnotra.sdk.base.config.CommonSwitchManager
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.strategy.login.LoginOrderManager
import com.galnotra.sdk.base.vip.LilithVip
import com.galnotra.sdk.base.vip.VipRedPointCallback
import com.galnotra.sdk.common.constant.CommonSwitchType
import com.galnotra.sdk.common.constant.PayType
import com.galnotra.sdk.payment.tpp.AgreementPay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class ProfileViewModel : ViewModel() {
    /**
     * Holds Loading until reload runs; outside code only sees it through userProfileFlow.
     */
    private val _userProfileFlow = MutableStateFlow<UserProfileUiState>(UserProfileUiState.Loading)
    val userProfileFlow: StateFlow<UserProfileUiState> = _userProfileFlow.asStateFlow()

    private val accountService by inject<AccountService>()

    /**
     * Nullable: when absent, the `?.… == true` test in reload makes agreementPay false.
     */
    private val agreementPay by injectOrNull<AgreementPay>()

    /**
     * Any successful red-point update rebuilds the full state; the count itself is not used.
     */
    private val vipRedPointCallback = object : VipRedPointCallback {
        override fun onSuccess(count: Int) {
            reload()
        }
    }

    /**
     * Checked only once here, so if the VIP entrance becomes visible later, this ViewModel never
     * registers for red-point updates.
     */
    init {
        if (LilithVip.shouldShowVipEntrance()) {
            LilithVip.registerVipRedPointCallback(vipRedPointCallback)
            // Runs when the ViewModel is cleared, so the callback registration does not outlive
            // it.
            addCloseable {
                LilithVip.unRegisterVipRedPointCallback(vipRedPointCallback)
            }
        }
    }

    fun reload() {
        val user = accountService.currentUser
        if (user == null) {
            _userProfileFlow.value = UserProfileUiState.NotLoggedIn
            return
        }
        // Each flag ANDs several sources, e.g. agreementPay is true only when not foreign,
        // AgreementPay exists and supports TYPE_ALI_SIGN_CONTRACT, and the channel does not hide
        // that scene.
        val settings = ProfilePageSettings(
            activateVipPanel = LilithVip.shouldShowVipEntrance(),
            bindAccounts = LoginOrderManager.getOrderedThirdPartyLoginTypes().isNotEmpty() &&
                    !ChannelServiceFactory.getInstance()
                        .isSceneHide(ChannelBehaviorScene.BindAccount),
            localAccounts = !ChannelServiceFactory.getInstance()
                .isSceneHide(ChannelBehaviorScene.LocalAccounts) &&
                    !SDKConfig.isPublication,
            showQRCodeButton = CommonSwitchManager.commonSwitchValid(CommonSwitchType.TYPE_SHOW_SCAN),
            deviceManager = SDKConfig.configParams.isShowDeviceManager,
            agreementPay = !SDKConfig.isForeign && agreementPay
                ?.isAgreementPaySupported(PayType.TYPE_ALI_SIGN_CONTRACT) == true &&
                    !ChannelServiceFactory.getInstance()
                        .isSceneHide(ChannelBehaviorScene.AgreementPay),
            showEmailIcon = SDKConfig.isForeign && !user.userInfo.bindEmail.isNullOrEmpty(),
            accountDisable = !CommonSwitchManager.commonSwitchValid(CommonSwitchType.TYPE_HIDE_CANCEL_ACCOUNT),
        )
        // lastLoginTime is scaled from seconds to milliseconds (60 becomes 60000); a null region
        // or city becomes "", and a null vipInfo counts as 0 gift bags, so receiveVipGift is
        // false.
        _userProfileFlow.value = UserProfileUiState.Data(
            settings = settings,
            appUid = "${user.appUid}",
            realNameAuthed = user.userInfo.isIdentified,
            lastLoginTimeInMs = user.lastLoginTime * 1000L,
            ipCountry = (if (SDKConfig.isForeign) user.userInfo.userRegion else user.userInfo.loginCityName) ?: "",
            bindPhone = user.userInfo.bindPhone,
            bindEmail = user.userInfo.bindEmail,
            receiveVipGift = (UserManager.getInstance().vipInfo?.unReceiveGiftBag ?: 0) > 0,
            needRealIdentification = SDKConfig.isForeign && !user.userInfo.aboradHasBindAnyOne(),
            needAccountPwd = user.userInfo.isHasPass
        )
    }

}
