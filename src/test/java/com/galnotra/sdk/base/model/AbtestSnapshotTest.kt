/*
 * Checks AbtestSnapshot. Updates must be read back through current and uiABTest, a null plan must
 * keep the last one, unreadable stored values must fall back to defaults, and isPlanBForeign must
 * follow both the plan and the manifest's foreign flag. Each test starts SDKConfig first, because
 * the snapshot's stored value goes through SPUtil, which needs SDKConfig's context.
 */
package com.galnotra.sdk.base.model

import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.util.SPUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AbtestSnapshotTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun startSdk(foreign: Boolean) {
        // Robolectric's shadow package manager lets the test set the meta-data that SDKConfig.init
        // reads, so isForeign follows the foreign argument.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putBoolean("lilith_sdk_is_foreign", foreign) }
        SDKConfig.init(app)
    }

    @Before
    fun start() = startSdk(foreign = false)

    @Test
    fun anUpdateIsReadBack() {
        AbtestSnapshot.update("d1", listOf("e1", "e2"), listOf("v1"), UIABTest.PLAN_B)

        assertEquals(
            AbtestSnapshot.Snapshot("d1", listOf("e1", "e2"), listOf("v1"), UIABTest.PLAN_B),
            AbtestSnapshot.current
        )
        assertEquals(UIABTest.PLAN_B, AbtestSnapshot.uiABTest)
    }

    @Test
    fun aNullPlanKeepsTheLastOneAndOtherFieldsAreReplaced() {
        // A fresh test starts from the default Snapshot, and a null plan on the first update
        // yields PLAN_A.
        assertEquals(AbtestSnapshot.Snapshot(), AbtestSnapshot.current)
        AbtestSnapshot.update(null, emptyList(), emptyList(), null)
        assertEquals(UIABTest.PLAN_A, AbtestSnapshot.uiABTest)

        AbtestSnapshot.update("d1", listOf("e1"), listOf("v1"), UIABTest.PLAN_B)
        // The plan is the only field that a null keeps. The decision id becomes null and both
        // lists are replaced, while PLAN_B stays.
        AbtestSnapshot.update(null, listOf("e2"), emptyList(), null)

        assertEquals(AbtestSnapshot.Snapshot(null, listOf("e2"), emptyList(), UIABTest.PLAN_B), AbtestSnapshot.current)
    }

    @Test
    fun unreadableOrUnknownStoredValuesFallBack() {
        // current reflects the value stored under abtest_assignment at the time it is read, and
        // text that is not JSON gives the default Snapshot.
        SPUtil.put("abtest_assignment", "not json")
        assertEquals(AbtestSnapshot.Snapshot(), AbtestSnapshot.current)

        // A null inside experiment_ids is kept, an absent list becomes empty and an unknown plan
        // name becomes PLAN_A.
        SPUtil.put("abtest_assignment", """{"decision_id":"d","experiment_ids":["e",null],"ui_abtest":"PLAN_Z"}""")
        assertEquals(AbtestSnapshot.Snapshot("d", listOf("e", null), emptyList(), UIABTest.PLAN_A), AbtestSnapshot.current)
    }

    @Test
    fun planBCountsAsForeignOnlyInAForeignPackage() {
        AbtestSnapshot.update("d1", emptyList(), emptyList(), UIABTest.PLAN_B)
        assertFalse(AbtestSnapshot.isPlanBForeign())

        // Running init again with the foreign flag set keeps the stored PLAN_B, so only the flag
        // changes between the two checks.
        startSdk(foreign = true)
        assertTrue(AbtestSnapshot.isPlanBForeign())
        AbtestSnapshot.update("d1", emptyList(), emptyList(), UIABTest.PLAN_A)
        assertFalse(AbtestSnapshot.isPlanBForeign())
    }
}
