/*
 * Loads the SDK's settings from the embedding app's manifest meta-data and keeps the application
 * context that SPUtil and LilithSDK's quit methods read. Until init runs, the context is null and
 * the bundle and params are empty defaults. Each later init reloads all three.
 */
package com.galnotra.sdk.base.config

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.galnotra.sdk.base.model.ConfigParmsInfo

/**
 * The SDK's settings, read from the meta-data that the embedding app puts in its manifest.
 */
object SDKConfig {

    var context: Context? = null
        private set

    var configParams: ConfigParmsInfo = ConfigParmsInfo()
        private set

    /**
     * Never null: an app without meta-data gets an empty Bundle, so every getter falls back to its
     * default.
     */
    var readOnlyConfigBundle: Bundle = Bundle()
        private set

    val isForeign: Boolean
        get() = readOnlyConfigBundle.getBoolean("lilith_sdk_is_foreign", false)

    fun init(context: Context) {
        val appContext = context.applicationContext ?: context
        this.context = appContext
        readOnlyConfigBundle = appContext.packageManager
            .getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA).metaData ?: Bundle()
        // captchaUrl is null when the manifest has no lilith_sdk_captcha_url entry.
        configParams = ConfigParmsInfo(readOnlyConfigBundle.getString("lilith_sdk_captcha_url"))
    }
}
