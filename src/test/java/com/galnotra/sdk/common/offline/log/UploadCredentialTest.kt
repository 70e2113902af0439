/*
 * Checks the log upload metadata without Android. ClientLogCollectInfo is parsed from server-style
 * JSON with Gson and checked for required fields and expiry, and OssPostObjectCredential is
 * checked for completeness. Both are data classes, so copy() changes one field at a time from a
 * valid value.
 */
package com.galnotra.sdk.common.offline.log

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UploadCredentialTest {

    /**
     * Snake-case keys land in camel-case properties, as uploadKeyPrefix shows. expire_time 100 is
     * the boundary the expiry checks test.
     */
    private val json = """{"upload_host":"h","upload_policy":"p","upload_signature":"s","oss_access_key_id":"k",
        "upload_key_prefix":"logs/","expire_time":100,"create_time":"2026-12-16"}"""

    @Test
    fun theServersCollectInfoIsParsedAndChecked() {
        val info = Gson().fromJson(json, ClientLogCollectInfo::class.java)

        assertEquals("logs/", info.uploadKeyPrefix)
        assertTrue(info.hasRequiredUploadFields())
        // Expiry is inclusive: at 99 the info is still valid, and at 100, equal to expire_time, it
        // counts as expired.
        assertFalse(info.isExpired(99))
        assertTrue(info.isExpired(100))
        // One empty field is enough to fail the required-field check.
        assertFalse(info.copy(ossAccessKeyId = "").hasRequiredUploadFields())
        // Without an expire time, the info counts as expired even at time 0.
        assertTrue(info.copy(expireTime = null).isExpired(0))
    }

    @Test
    fun aCredentialIsCompleteOnlyWithAllFiveFields() {
        val credential = OssPostObjectCredential("h", "logs/a.zip", "p", "k", "s")
        assertTrue(credential.isComplete)
        // Both an empty field and a null field make the credential incomplete.
        assertFalse(credential.copy(objectKey = "").isComplete)
        assertFalse(credential.copy(signature = null).isComplete)
    }
}
