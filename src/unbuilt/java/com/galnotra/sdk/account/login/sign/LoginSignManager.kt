package com.galnotra.sdk.account.login.sign

import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.crypto.LLHCrypto
import com.galnotra.sdk.common.util.LLog

import org.json.JSONObject

import kotlin.jvm.JvmStatic

/**
 * 登录入参签名装配层。
 *
 * 在登录入参中注入 `sdk_signature` / `sdk_timestamp`；签名失败、结果为空或抛异常时
 * 不注入任何签名字段，只打一行 warn 日志，**不阻断登录**。
 *
 * ## 签名入参 JSON 键清单
 * 由 `finalAttrs` 中实际存在的白名单字段 + 显式打点时间戳（`sdk_timestamp`，
 * 即 `System.currentTimeMillis()/1000` 的 Unix 秒级时间戳）+ 所在环境标识（`is_prod`）
 * 组装为 JSON 对象。未在白名单中的字段，即使存在于 `finalAttrs`，亦不参与签名、不进 JSON。
 *
 * ## 缺失字段语义
 * 白名单中缺失的字段不入签名 JSON；全部字段缺失时为 `{"sdk_timestamp": ..., "is_prod": ...}`。
 *
 * ## 测试替身
 * [forceFailForTest]（模拟签名失败 → 不注入签名字段）与 [forceThrowForTest]
 * （模拟签名异常抛出 → 捕获后走无签名路径，不扩散到调用方）用于验证失败降级路径。
 */
object LoginSignManager {

    private const val TAG = "LoginSignManager"

    // 签名字段在 finalAttrs 中的键名。
    private const val KEY_SIGNATURE = "sdk_signature"
    private const val KEY_TIMESTAMP = "sdk_timestamp"

    // 所在环境标识键名。正式环境 is_prod=true，其它为 false。
    private const val KEY_IS_PROD = "is_prod"

    /**
     * 签名白名单字段清单。
     */
    private val SIGN_FIELD_WHITELIST: List<String> = listOf(
        "android_id",
        "app_id",
        "app_version",
        "device_abi",
        "device_brand",
        "device_model",
        "device_name",
        "google_aid",
        "gpu_model",
        "hardware_info",
        "install_id",
        "network_info",
        "os_type",
        "os_version",
        "pack_name",
        "sdk_session_id",
        "sdk_version",
        "sensor_info",
        "soc_model",
        "system_info",
        "extension_scope"
    )

    /**
     * 测试替身钩子（模拟签名失败路径）。置 true → 直接走无签名路径，
     * 不注入 [KEY_SIGNATURE] / [KEY_TIMESTAMP]，登录不中断。
     */
    @JvmStatic
    var forceFailForTest: Boolean = false

    /**
     * 测试替身钩子（模拟签名异常路径）。置 true → 签名过程抛异常，验证
     * 登录不中断。
     */
    @JvmStatic
    var forceThrowForTest: Boolean = false

    /**
     * 在登录入参中注入签名字段。
     *
     * - 以白名单字段集合 + 显式打点时间戳 + 所在环境标识拼成签名入参 JSON，调用签名库签名；
     * - 成功 → 注入 [KEY_SIGNATURE] / [KEY_TIMESTAMP]；
     * - 失败/空/异常 → 不注入任何签名字段，**不阻断登录**。
     *
     * @param finalAttrs 装配完成的登录入参 map（本方法就地写入签名字段）。
     */
    @JvmStatic
    fun injectSignatureIfPossible(finalAttrs: MutableMap<String, String>) {
        // The start time is taken before the test hooks, so every logged cost covers JSON building
        // and signing, including the exception path.
        val start = System.currentTimeMillis()
        try {
            if (forceFailForTest) {
                // 签名失败不阻断登录，只打 warn 日志。
                LLog.w(TAG, "sign forced failed, fall back to no-sign")
                return
            }
            if (forceThrowForTest) throw RuntimeException("forced login sign exception")
            // 显式打点时间戳（Unix 秒级时间戳）。
            val timestamp = System.currentTimeMillis() / 1000
            // 拼签名入参 JSON（白名单字段集合 + 显式打点时间戳 + 所在环境标识）。
            val signInput = buildSignInputJson(finalAttrs, timestamp)
            // 调用签名库签名。
            val signatureResult = LLHCrypto.generateCryptoSignature(signInput)
            val signature = signatureResult?.signature
            val cost = System.currentTimeMillis() - start
            // A null result makes the code null, which is not 0, so a missing result takes the
            // no-sign path just like a non-zero code or an empty signature.
            if (signatureResult?.code != 0 || signature.isNullOrEmpty()) {
                // 失败路径：不注入任何签名字段，登录照常进行。
                LLog.w(
                    TAG,
                    "sign failed, fall back to no-sign: code=${signatureResult?.code}, " +
                        "msg=${signatureResult?.msg}, cost=${cost}ms"
                )
                return
            }
            // The injected timestamp must be the same value that was signed. Reading the clock
            // again here could change the second and break the signature match.
            finalAttrs[KEY_TIMESTAMP] = timestamp.toString()
            finalAttrs[KEY_SIGNATURE] = signature
            LLog.d(
                TAG,
                "sign injected, timestamp=$timestamp, sig.len=${signature.length}, " +
                    "cost=${cost}ms, whitelist.count=${SIGN_FIELD_WHITELIST.size}, " +
                    "sign.keys=${buildSignInputKeys(finalAttrs)}"
            )
        } catch (t: Throwable) {
            // 签名过程抛异常 → 捕获不扩散到调用方，登录主流程不受阻断。
            LLog.w(
                TAG,
                "sign exception, fall back to no-sign, cost=${System.currentTimeMillis() - start}ms",
                t
            )
        }
    }

    /**
     * 构造签名入参 JSON：白名单字段（存在才入，缺失跳过）+
     * 显式打点时间戳 + 所在环境标识（`is_prod`）。非白名单键不入签名入参。
     */
    internal fun buildSignInputJson(finalAttrs: Map<String, String>, timestamp: Long): String {
        val json = JSONObject()
        for (key in SIGN_FIELD_WHITELIST) {
            // 存在才入，缺失不入。
            if (finalAttrs.containsKey(key)) {
                // A key that is present with a null value, which Java callers can produce, is
                // signed as an empty string rather than skipped.
                json.put(key, finalAttrs[key] ?: "")
            }
        }
        json.put(KEY_TIMESTAMP, timestamp)
        // 所在环境标识：非 debug 视为正式环境（与 SDKConfig.isDebug 反相）。
        json.put(KEY_IS_PROD, !SDKConfig.isDebug)
        return json.toString()
    }

    /** 观测用：本次参与签名入参 JSON 的键清单（白名单实际存在 + 显式打点时间戳，不含 is_prod，不含值）。 */
    private fun buildSignInputKeys(finalAttrs: Map<String, String>): List<String> {
        // The timestamp and signature keys are not whitelisted, so calling this after injection
        // gives the same list as before it.
        val keys = SIGN_FIELD_WHITELIST.filter { finalAttrs.containsKey(it) }
        return keys + KEY_TIMESTAMP
    }
}
