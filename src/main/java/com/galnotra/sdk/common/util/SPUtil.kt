/*
 * Reads and writes strings in one private preferences file, through the context that
 * SDKConfig.init stores.
 */
package com.galnotra.sdk.common.util

import android.content.Context
import android.content.SharedPreferences
import com.galnotra.sdk.base.config.SDKConfig

/**
 * The SDK's own preferences, on [SDKConfig.context].
 */
object SPUtil {

    private const val SP_NAME = "com.galnotra.lilithsdk.sp"

    /**
     * Looked up on each access, so before SDKConfig.init it is null and every call below falls
     * back.
     */
    private val preferences: SharedPreferences?
        get() = SDKConfig.context?.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun put(key: String, value: String?) {
        // Without a context the write is dropped. A null value removes the key, as
        // SharedPreferences defines, and apply writes asynchronously.
        preferences?.edit()?.putString(key, value)?.apply()
    }

    /**
     * Gives default when there is no context or the key is absent.
     */
    @JvmStatic
    fun getString(key: String, default: String?): String? = preferences?.getString(key, default) ?: default
}
