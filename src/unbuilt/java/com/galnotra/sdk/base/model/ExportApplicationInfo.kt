/*
 * Exposes game, app, device and signed-in user metadata as read-only properties. Each property is
 * recomputed from SDKConfig, UserManager, DeviceUtils or AppUtils on every access, so values
 * follow the current config and login. gmOpenId reads currentUser's userInfo, while lilithId and
 * sdkServerRegion go through queryCurrentUserInfo. Those user fields, appVersion and language turn
 * null into an empty string. toString reads every property once to build a debug string.
 */
package com.galnotra.sdk.base.model

import android.content.Context

import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.util.AppUtils
import com.galnotra.sdk.common.util.DeviceUtils

/**
 * SDK 统一导出对外的游戏 / 设备元信息。
 *
 * 用户相关字段(gmOpenId / lilithId / sdkServerRegion)未登录 / 缺失时返回空串。
 */
object ExportApplicationInfo {

    /**
     * This is null before the SDK is initialized. androidId, googleAid and appVersion pass it
     * straight to DeviceUtils and AppUtils, while language checks it and returns an empty string.
     */
    private val context: Context? get() = SDKConfig.context

    /**
     * Read from SDKConfig each time, so gameID, appID, packageName and channel reflect later
     * config changes.
     */
    private val configParams: ConfigParmsInfo get() = SDKConfig.configParams


    /** 游戏 id,来自 ConfigParmsInfo。 */
    val gameID: String get() = configParams.gameId

    /** appId,来自 ConfigParmsInfo。 */
    val appID: String get() = configParams.appId

    /** GM 服侧 open id,未登录时返回空串。 */
    val gmOpenId: String get() = UserManager.getInstance().currentUser?.userInfo?.gmOpenId ?: ""

    /** 包名 */
    val packageName: String get() = configParams.packName

    /** 渠道,来自 ConfigParmsInfo。 */
    val channel: String get() = configParams.channelId

    /** android_id */
    val androidId: String get() = DeviceUtils.getAndroidId(context)

    /** 缓存中的 GAID */
    val googleAid: String get() = DeviceUtils.getGoogleAdIdFromCache(context)

    /** 操作系统名(harmony / android) */
    val os: String get() = if (DeviceUtils.isHarmonyOS()) "harmony" else "android"

    /** 操作系统版本 */
    val osVersion: String get() = DeviceUtils.getOSVersion()

    /** app 版本名 */
    val appVersion: String get() = AppUtils.getVersionName(context) ?: ""

    /** 设备型号 */
    val deviceModel: String get() = DeviceUtils.getDeviceModel()

    /**
     * 系统语言(经 [DeviceUtils.getLilithLanguageCode] 映射);缺失时空串。
     */
    val language: String
        get() = context?.let {
            // Takes the primary locale from the application context's current configuration, then
            // maps it through getLilithLanguageCode.
            DeviceUtils.getLilithLanguageCode(it.applicationContext.resources.configuration.locale)
        } ?: ""

    /** Lilith 统一 id,未登录 / 缺失时空串。 */
    val lilithId: String get() = UserManager.getInstance().queryCurrentUserInfo()?.lilithId ?: ""

    /** SDK 服务器区域,未登录 / 缺失时空串。 */
    val sdkServerRegion: String get() = UserManager.getInstance().queryCurrentUserInfo()?.sdkServerRegion ?: ""

    /** 调测用结构化字符串。 */
    override fun toString(): String =
        "ExportApplicationInfo(" +
            "gameID='$gameID', appID='$appID', gmOpenId='$gmOpenId', packageName='$packageName', " +
            "channel='$channel', androidId='$androidId', googleAid='$googleAid', os='$os', " +
            "osVersion='$osVersion', appVersion='$appVersion', deviceModel='$deviceModel', " +
            "language='$language', lilithId='$lilithId', sdkServerRegion='$sdkServerRegion'" +
            ")"
}
