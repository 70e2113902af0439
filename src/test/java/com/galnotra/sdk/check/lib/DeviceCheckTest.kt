/*
 * Checks DeviceCheckManager and the DeviceEnvironmentChecker helpers under Robolectric, setting
 * system features, Build fields and resources through shadows and reading the results.
 * DeviceEnvironmentChecker keeps a property cache that outlives a single call, so it is cleared
 * before each test and again wherever Build fields change within one. The cpuinfo readers take a
 * Reader, so the tests feed them strings.
 */
package com.galnotra.sdk.check.lib

import com.galnotra.sdk.check.lib.callback.CheckCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.StringReader

@RunWith(RobolectricTestRunner::class)
class DeviceCheckTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun clearPropertyCache() {
        // Without this, values cached by an earlier test would hide the Build fields set in this
        // one.
        DeviceEnvironmentChecker.propCache.clear()
    }

    @Test
    fun aHpeDeviceScoresTenAndTheScoreIsKept() {
        val scores = mutableListOf<Int>()
        val callback = CheckCallback { scores.add(it) }
        shadowOf(app.packageManager).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true)
        // With the HPE feature reported, the score is 10.
        DeviceCheckManager.getInstance().check(app, callback)

        shadowOf(app.packageManager).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", false)
        // The feature is off for this second check, yet it still gives 10, so the manager keeps
        // the first score rather than scoring the device again.
        DeviceCheckManager.getInstance().check(app, callback)

        assertEquals(listOf(10, 10), scores)
    }

    @Test
    fun buildPropertiesTellEmulators() {
        ShadowBuild.setHardware("VBox86 ")
        ShadowBuild.setBoard("goldfish_x86")
        ShadowBuild.setRadioVersion("1.0.0.0")
        // These three values are treated as an emulator: the hardware is flagged, and board and
        // baseband both give type 2.
        assertTrue(DeviceEnvironmentChecker.isEmulatorHardware())
        assertEquals(2, DeviceEnvironmentChecker.getBoardEmulatorType())
        assertEquals(2, DeviceEnvironmentChecker.getBasebandEmulatorType(app))

        // Cleared again so the device-like values below are read fresh and not taken from the
        // cache.
        DeviceEnvironmentChecker.propCache.clear()
        ShadowBuild.setHardware("qcom")
        ShadowBuild.setBoard("sm8550")
        ShadowBuild.setRadioVersion("MPSS.DE.3.1")
        // For device-like values all three report no emulator: false and type 0.
        assertFalse(DeviceEnvironmentChecker.isEmulatorHardware())
        assertEquals(0, DeviceEnvironmentChecker.getBoardEmulatorType())
        assertEquals(0, DeviceEnvironmentChecker.getBasebandEmulatorType(app))
    }

    @Test
    fun resourceSwitchesAreReadByNameWithTheirDefaults() {
        assertFalse(DeviceEnvironmentChecker.isCloudGameSwitchOn(app))
        // getResourceValue looks a resource up by name and type and returns the default only when
        // it is missing. Here the string exists, and the integer below does not, so the default 7
        // comes back.
        assertEquals("1.0.0", DeviceEnvironmentChecker.getResourceValue(app, "lilith_sdk_version_name", String::class.java, ""))
        assertEquals(7, DeviceEnvironmentChecker.getResourceValue(app, "no_such_integer", Int::class.javaObjectType, 7))
        // A null context gives the default that was passed, true.
        assertTrue(DeviceEnvironmentChecker.getBooleanSwitch(null, "lilith_sdk_switcher_cloudgame", true))
        // With a null default, a missing switch reads as false.
        assertFalse(DeviceEnvironmentChecker.getBooleanSwitch(app, "no_such_switch", null))
    }

    /**
     * Double is not a supported resource type, so the lookup throws instead of returning the
     * default.
     */
    @Test(expected = IllegalArgumentException::class)
    fun anUnsupportedResourceTypeThrows() {
        DeviceEnvironmentChecker.getResourceValue(app, "lilith_sdk_version_name", Double::class.javaObjectType, 0.0)
    }

    @Test
    fun cpuinfoGivesItsFirstHardwareModelOrProcessorLine() {
        val cpuinfo = "processor\t: 0\nmodel name\t: Intel(R) Core(TM) i7\nHardware\t: Qualcomm\n"
        // With this input, readHardwareField returns the "model name" value and skips the earlier
        // "processor" line, while readModelField returns the "Hardware" value. Each value comes
        // without its key, tab or ": " separator.
        assertEquals("Intel(R) Core(TM) i7", DeviceEnvironmentChecker.readHardwareField(StringReader(cpuinfo)))
        assertEquals("Qualcomm", DeviceEnvironmentChecker.readModelField(StringReader(cpuinfo)))
        // Input with none of the expected keys gives null.
        assertNull(DeviceEnvironmentChecker.readHardwareField(StringReader("flags: fpu\n")))
    }
}
