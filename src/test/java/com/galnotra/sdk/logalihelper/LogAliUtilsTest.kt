/*
 * Checks LogAliUtils' install-change detection, version and log-directory lookups, session ids and
 * text helpers under Robolectric. Install change compares the channel set through ParametersHelper
 * with what saveInstallInfo stored in a per-package SharedPreferences file. The stored values can
 * appear after saveInstallInfo returns, so the test polls that file before checking again. The
 * remaining tests each check one helper against fixed inputs.
 */
package com.galnotra.sdk.logalihelper

import android.content.Context
import com.galnotra.sdk.logalihelper.helper.LogConfigSettingHelper
import com.galnotra.sdk.logalihelper.helper.ParametersHelper
import com.galnotra.sdk.logalihelper.helper.bean.AppInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogAliUtilsTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Only the channel differs between calls; every other AppInfo value is fixed.
     */
    private fun channel(name: String) =
        ParametersHelper.getInstance().setAppInfo(AppInfo("g", "a", "e", "c", name, "1.0.0", app.packageName, "i", "en", true, listOf()))

    private fun saveInstallInfoAndWait() {
        LogAliUtils.saveInstallInfo(app)
        val prefs = app.getSharedPreferences("${app.packageName}.lilith.loggerali.install", Context.MODE_PRIVATE)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 seconds until the version code key appears. On timeout it
        // simply returns, and the next assertion decides the outcome.
        while (!prefs.contains("lilith_loggerali_version_code") && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun aFirstInstallAndAChannelChangeAreDetected() {
        channel("google")
        // With nothing saved yet, the install counts as changed.
        assertTrue(LogAliUtils.checkInstallChanged(app))

        saveInstallInfoAndWait()
        assertFalse(LogAliUtils.checkInstallChanged(app))

        // A channel other than the stored one is a change, and so is an empty channel after a
        // non-empty one.
        channel("huawei")
        assertTrue(LogAliUtils.checkInstallChanged(app))
        channel("")
        assertTrue(LogAliUtils.checkInstallChanged(app))
        // A null context is never reported as a change.
        assertFalse(LogAliUtils.checkInstallChanged(null))
    }

    @Test
    fun anEmptyStoredChannelChangesOnlyForANonEmptyOne() {
        channel("")
        saveInstallInfoAndWait()
        // With "" stored, "" again is no change, while a non-empty channel is.
        assertFalse(LogAliUtils.checkInstallChanged(app))
        channel("google")
        assertTrue(LogAliUtils.checkInstallChanged(app))
    }

    @Test
    fun versionAndLogDirectoryComeFromTheApp() {
        assertEquals("1.0.0", LogAliUtils.getVersionName(app))
        // getLogDirectory takes no context, so it relies on the one set on ContextHolder here.
        ContextHolder.getInstance().setContext(app)
        assertTrue(LogAliUtils.getLogDirectory().endsWith("/Android/data/${app.packageName}/lilith_sdk/"))
    }

    @Test
    fun sessionIdsCarryTheProcessLogSessionId() {
        val logSessionId = LogConfigSettingHelper.getInstance().logSessionId
        val first = LogAliUtils.generateSessionId()
        val second = LogAliUtils.generateSessionId()

        // Every id contains the process's log session id, yet two calls give different ids.
        assertTrue(first.contains(logSessionId) && second.contains(logSessionId))
        assertFalse(first == second)
    }

    @Test
    fun textHelpersFollowTheirRules() {
        // The key event_value_2 comes out as info_2 in the JSON.
        assertEquals("""{"info_2":"x"}""", LogAliUtils.toJsonString(hashMapOf("event_value_2" to "x")))
        // A tab and a literal backslash-n both become a space, and leading and trailing spaces are
        // removed.
        assertEquals("a b c", LogAliUtils.replaceLineBreaks(" a\tb\\nc "))
        // The odd trailing digit is dropped: 41 and 42 give A and B.
        assertEquals("AB", LogAliUtils.hexToString("41425"))
        assertEquals(50L, LogAliUtils.minutesUntilTime("2030-01-01 00:00:00"))
        // Input containing '-' gives "", while letters and digits keep their characters and may
        // only change case.
        assertEquals("", LogAliUtils.randomizeCase("a-b"))
        assertTrue(LogAliUtils.randomizeCase("abC1").equals("abc1", ignoreCase = true))
    }
}
