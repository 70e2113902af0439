/*
 * Checks NotchUtils.checkNotch by dispatching WindowInsets, with and without a display cutout, to
 * the activity's decor view and recording what its callback reports. A cutout reports the status
 * bar height, and no cutout reports 0. The callback answers once per check, so later dispatches
 * add nothing.
 */
package sh.lilith.lilithforum.utils

import android.app.Activity
import android.graphics.Insets
import android.view.DisplayCutout
import android.view.WindowInsets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotchUtilsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Each test gets a new instance, so this list starts empty for every check.
     */
    private val results = mutableListOf<Int>()

    private fun dispatch(cutout: DisplayCutout?) {
        // Dispatches through the decor view, so checkNotch sees the insets as the window would
        // deliver them.
        activity.window.decorView.dispatchApplyWindowInsets(WindowInsets.Builder().setDisplayCutout(cutout).build())
    }

    @Test
    fun aCutoutReportsTheStatusBarHeightOncePerCheck() {
        NotchUtils.checkNotch(activity) { results.add(it) }
        // An 80 px top cutout, yet the reported value is the status bar height, not 80.
        dispatch(DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null))
        // This second dispatch must not add a 0, because the first one has already answered.
        dispatch(null)

        val statusBarHeight = NotchUtils.getStatusBarHeight(activity)
        assertTrue(statusBarHeight > 0)
        assertEquals(listOf(statusBarHeight), results)
    }

    @Test
    fun noCutoutReportsZero() {
        NotchUtils.checkNotch(activity) { results.add(it) }
        dispatch(null)

        // The single dispatch with no cutout gives exactly one 0.
        assertEquals(listOf(0), results)
    }
}
