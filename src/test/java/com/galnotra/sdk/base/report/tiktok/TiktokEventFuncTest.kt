/*
 * Checks that TiktokEventFunc.fromType matches only the exact, case-sensitive name, and gives null
 * for null or any other text.
 */
package com.galnotra.sdk.base.report.tiktok

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TiktokEventFuncTest {

    @Test
    fun eventsAreFoundByTheirExactFunctionName() {
        assertEquals(TiktokEventFunc.TTPurchaseEvent, TiktokEventFunc.fromType("TTPurchaseEvent"))
        assertNull(TiktokEventFunc.fromType("ttpurchaseevent"))
        assertNull(TiktokEventFunc.fromType(null))
    }
}
