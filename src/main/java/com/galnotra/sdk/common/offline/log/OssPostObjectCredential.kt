/*
 * Bundles five values for an object POST upload; isComplete is true only when none of them is null
 * or empty.
 */
package com.galnotra.sdk.common.offline.log

data class OssPostObjectCredential(
    val uploadHost: String?,
    val objectKey: String?,
    val policy: String?,
    val ossAccessKeyId: String?,
    val signature: String?
) {
    val isComplete: Boolean
        get() = listOf(uploadHost, objectKey, policy, ossAccessKeyId, signature)
            .all { !it.isNullOrEmpty() }
}
