/*
 * Runs one scenario over both computeCompat and computeBelowN, each called with a lock object, and
 * expects Map.compute behavior from each.
 */
package com.galnotra.sdk.base.spi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MapCompatTest {

    @Test
    fun bothComputesRemapAndRemoveOnNull() {
        val lock = Any()
        for (remap in listOf<MutableMap<String, Int>.(String, (String, Int?) -> Int?) -> Int?>(
            { k, f -> computeCompat(lock, k, f) },
            { k, f -> computeBelowN(lock, k, f) },
        )) {
            val map = mutableMapOf("a" to 1)
            // Starting from a=1, remapping a gives 2 and an absent b is passed null and inserted
            // as 1. A null result then removes a and returns null, which leaves only b=1.
            assertEquals(2, map.remap("a") { _, v -> (v ?: 0) + 1 })
            assertEquals(1, map.remap("b") { _, v -> (v ?: 0) + 1 })
            assertNull(map.remap("a") { _, _ -> null })
            assertEquals(mapOf("b" to 1), map)
        }
    }
}
