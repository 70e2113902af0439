/*
 * Carries upload settings that Gson reads from snake_case JSON keys, and answers whether the
 * required upload fields are present and whether the settings have expired.
 */
package com.galnotra.sdk.common.offline.log

import com.google.gson.annotations.SerializedName

data class ClientLogCollectInfo(
    @SerializedName("upload_host")
    val uploadHost: String?,
    @SerializedName("upload_policy")
    val uploadPolicy: String?,
    @SerializedName("upload_signature")
    val uploadSignature: String?,
    @SerializedName("oss_access_key_id")
    val ossAccessKeyId: String?,
    @SerializedName("upload_key_prefix")
    val uploadKeyPrefix: String?,
    @SerializedName("expire_time")
    val expireTime: Long?,
    @SerializedName("create_time")
    val createTime: String?
) {
    /**
     * Skips uploadKeyPrefix and expireTime, and counts a null or empty string as missing.
     */
    fun hasRequiredUploadFields(): Boolean =
        listOf(uploadHost, uploadPolicy, uploadSignature, ossAccessKeyId, createTime)
            .all { !it.isNullOrEmpty() }

    /**
     * A null expireTime counts as expired, and so does equality: expireTime 100 at nowSeconds 100
     * is expired.
     */
    fun isExpired(nowSeconds: Long): Boolean = expireTime == null || expireTime <= nowSeconds
}
