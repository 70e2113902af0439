/*
 * Drives the receiver that LilithSDK.init registers by sending real broadcasts, and records what
 * reaches the public observable. An int type extra in each broadcast picks its handling. The tests
 * pin down which types notify observers, with which data in which order, and which only change SDK
 * state, write preferences or end processes. LilithSDK and Observables.getPublic are process-wide,
 * so start clears the stored user and stop removes the observer; without this, one test would see
 * another's state.
 */
package com.galnotra.sdk.base.receiver

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import com.galnotra.sdk.LilithSDK
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.base.model.UserInfo
import com.galnotra.sdk.base.observer.BaseObserver
import com.galnotra.sdk.base.observer.Observables
import com.galnotra.sdk.common.constant.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class SDKBroadCastReceiverTest {

    /**
     * Each notification is stored as its command followed by the rest of its data, for example
     * listOf(12, true).
     */
    private val received = mutableListOf<List<Any?>>()
    private val observer = object : BaseObserver() {
        override fun onUpdate(cmd: Int, data: Array<Any?>) {
            received.add(listOf<Any?>(cmd) + data)
        }
    }
    private lateinit var activity: Activity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        LilithSDK.getInstance().setCurrentUser(null)
        LilithSDK.getInstance().init(activity)
        Observables.getPublic().addObserver(observer)
    }

    @After
    fun stop() {
        Observables.getPublic().deleteObserver(observer)
    }

    /**
     * Each broadcast goes to this app's package with the action that init registered, unless the
     * action is overridden. Idling the main looper runs the receiver before the assertions.
     */
    private fun send(type: Int, action: String? = Constants.BroadcastConstants.getRequiredAction(activity), extras: Intent.() -> Unit = {}) {
        val intent = Intent(action).setPackage(activity.packageName).putExtra("type", type)
        intent.extras()
        activity.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun initHandsTheAppsBroadcastsToThePublicObservers() {
        send(12) {
            putExtra("success", false)
            putExtra("", 1201)
            putExtra("err_msg", "declined")
        }
        send(12) { putExtra("success", true) }

        // A failed type 12 passes success, an error code and the message; a successful one passes
        // only success.
        assertEquals(listOf(listOf(12, false, 1201, "declined"), listOf(12, true)), received)
    }

    @Test
    fun broadcastsOfAnotherActionOrWithoutATypeReachNobody() {
        send(12, action = "other.action") { putExtra("success", true) }
        // A broadcast with another action never reaches the receiver, and a type of -1 is dropped.
        send(-1)

        assertTrue(received.isEmpty())
    }

    @Test
    fun regionIsPassedOnlyWhenGiven() {
        send(7)
        send(7) { putExtra("region", "JP") }

        // Type 7 without a region notifies no one; with a region, only the region follows the
        // type.
        assertEquals(listOf(listOf(7, "JP")), received)
    }

    @Test
    fun emptyNullAndFlaglessTokensAndResultsBecomeEmpty() {
        send(31) {
            putExtra("success", true)
            putExtra("token", "null")
            putExtra("notify_result", "ok")
            putExtra("flag", "")
        }
        send(31) {
            putExtra("success", true)
            putExtra("token", "tk")
            putExtra("notify_result", "ok")
            putExtra("flag", "scope")
            putExtra("error_code", 7)
        }

        // The order is success, token, result, error code, flag. A token holding the text null
        // becomes empty, an empty flag blanks the result as well, and an absent error code becomes
        // 0.
        assertEquals(listOf(31, true, "", "", 0, ""), received[0])
        assertEquals(listOf(31, true, "tk", "ok", 7, "scope"), received[1])
    }

    @Test
    fun bindInfoIsWrittenForIm() {
        send(40) {
            putExtra("isGuest", false)
            putExtra("isBindMobile", true)
        }

        val prefs = activity.getSharedPreferences("com.galnotra.lilithsdk.user_bind_info", Context.MODE_PRIVATE)
        // Type 40 writes the bind flags to the preferences file that ImHelper also uses, and
        // notifies no one. Flags the broadcast lacks are stored as isIdentified false and
        // isDomestic true.
        assertFalse(prefs.getBoolean("isGuest", true))
        assertTrue(prefs.getBoolean("isBindMobile", false))
        assertFalse(prefs.getBoolean("isIdentified", true))
        assertTrue(prefs.getBoolean("isDomestic", false))
        assertTrue(received.isEmpty())
    }

    @Test
    fun loginPassesTheStoredUsersIpAndStoresItsUidForIm() {
        send(3) { putExtra("uid", 5L); putExtra("token", "t") }
        LilithSDK.getInstance().setCurrentUser(User(42L, UserInfo("10.0.0.9")))
        send(3) { putExtra("uid", 42L); putExtra("token", "t") }
        send(3) { putExtra("success", false); putExtra("", 300) }

        // Without a stored user the ip slot is empty; the fourth slot is null in both successful
        // logins.
        assertEquals(listOf(3, 5L, "t", null, ""), received[0])
        assertEquals(listOf(3, 42L, "t", null, "10.0.0.9"), received[1])
        // A failed login passes success false, then null, then the error code.
        assertEquals(listOf(3, false, null, 300), received[2])
        val prefs = activity.getSharedPreferences("com.galnotra.lilithsdk.user_bind_info", Context.MODE_PRIVATE)
        // Each successful login stores its uid for IM, so 42 replaces 5, and the failed login
        // after it leaves 42 in place.
        assertEquals(42L, prefs.getLong("uid", 0L))
    }

    @Test
    fun captchaStateIsSetWithoutNotifying() {
        send(35) { putExtra("success", true) }
        // Type 35 only sets LilithSDK's captcha state from its success flag.
        assertTrue(LilithSDK.getInstance().captchaState)
        send(35) { putExtra("success", false) }
        assertFalse(LilithSDK.getInstance().captchaState)
        assertTrue(received.isEmpty())
    }

    @Test
    fun quitTypesEndTheAppsProcesses() {
        val pkg = activity.packageName
        val main = process(pkg, Process.myPid(), Process.myUid())
        val other = process("$pkg:remote", Process.myPid() + 1, Process.myUid())
        val stranger = process("other.app", Process.myPid() + 2, Process.myUid() + 1)
        // The shadowed ActivityManager lists the main process, a second process of this app, and
        // one process with another uid.
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setProcesses(listOf(main, other, stranger))

        // Type 43 ends only the process named after the package, and leaves the activity alone.
        send(43)
        assertTrue(ShadowProcess.wasKilled(main.pid))
        assertFalse(ShadowProcess.wasKilled(other.pid))
        assertFalse(activity.isFinishing)

        // Clearing the record lets each check see only the kills of the latest broadcast.
        ShadowProcess.clearKilledProcesses()
        send(23)
        // Type 23 notifies observers with no data, finishes the activity, and ends both processes
        // of this uid but not the stranger.
        assertEquals(listOf(listOf(23)), received)
        assertTrue(activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(main.pid) && ShadowProcess.wasKilled(other.pid))
        assertFalse(ShadowProcess.wasKilled(stranger.pid))

        ShadowProcess.clearKilledProcesses()
        // Type 2 ends the same processes as type 23 but notifies nobody.
        send(2)
        assertEquals(1, received.size)
        assertTrue(ShadowProcess.wasKilled(main.pid) && ShadowProcess.wasKilled(other.pid))
    }

    /**
     * The uid of RunningAppProcessInfo is a public field, so it is set after construction.
     */
    private fun process(name: String, pid: Int, uid: Int) = ActivityManager.RunningAppProcessInfo(name, pid, null).apply { this.uid = uid }
}
