/*
 * Exercises VerifyCaptchaHandler end to end against a local HTTPS CaptchaServer. Each test writes
 * a captcha URL and the server's port into the app's manifest meta-data, initialises LilithSDK,
 * calls verifyCaptcha and reads what the handler reports to its observer. Results can arrive after
 * verifyCaptcha returns, so they pass through a blocking queue and next() waits for each one. The
 * server is started before and stopped after every test. Each reported list is the command number
 * followed by the observer data: a success flag, a response code and the captcha id, or "" on
 * failure.
 */
package com.galnotra.sdk.captcha

import android.app.Activity
import android.os.Bundle
import captchaserver.CaptchaServer
import com.galnotra.sdk.LilithSDK
import com.galnotra.sdk.base.observer.BaseObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VerifyCaptchaHandlerTest {

    private val server = CaptchaServer()
    private var port = 0
    /**
     * Each entry is the observer's cmd followed by its data array in one list, for example [325,
     * true, 200, id]. A thread-safe queue lets a callback from another thread reach the test
     * thread.
     */
    private val results = LinkedBlockingQueue<List<Any?>>()
    /**
     * JUnit builds a new instance for every test, so each test gets its own handler, observer and
     * queue.
     */
    private val handler = VerifyCaptchaHandler().apply {
        addObserver(object : BaseObserver() {
            override fun onUpdate(cmd: Int, data: Array<Any?>) {
                results.add(listOf<Any?>(cmd) + data)
            }
        })
    }

    @Before
    fun startServer() {
        // start() binds a free loopback port, and startSdk passes it on through the meta-data.
        port = server.start()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Gives the settings as the embedding app's manifest would, then starts the SDK. */
    private fun startSdk(captchaUrl: String?, serverPort: Int) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Replaces the meta-data on the package info Robolectric keeps for this package, so the
        // values below are what LilithSDK.init finds there.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                // A null URL leaves the key out entirely, which the no-URL test relies on.
                captchaUrl?.let { putString("lilith_sdk_captcha_url", it) }
                putInt("lilith_sdk_server_port", serverPort)
            }
        LilithSDK.getInstance().init(activity)
    }

    /**
     * Blocks up to 20 seconds and then fails the test with a message instead of returning null.
     */
    private fun next(): List<Any?> = results.poll(20, TimeUnit.SECONDS) ?: error("no result within 20 s")

    @Test
    fun verifiedPairsBringTheServersIds() {
        startSdk("https://localhost", port)

        handler.verifyCaptcha("t1", "r1")
        val first = next()
        handler.verifyCaptcha("t2", "r1")
        val second = next()

        // Both pairs report success with status 200 and the id CaptchaServer.captchaId derives
        // from the same ticket and random string.
        assertEquals(listOf(325, true, 200, CaptchaServer.captchaId("t1", "r1")), first)
        assertEquals(listOf(325, true, 200, CaptchaServer.captchaId("t2", "r1")), second)
        // The random string is the same and only the ticket differs, so differing ids show that
        // the ticket reaches the server.
        assertNotEquals(first[3], second[3])
    }

    @Test
    fun anAnswerWithoutDataFailsWithItsResponseCode() {
        startSdk("https://localhost", port)

        // With a null ticket the answer carries no data, so the call fails but still reports the
        // 200 it got, with an empty id.
        handler.verifyCaptcha(null, "r1")

        assertEquals(listOf(325, false, 200, ""), next())
    }

    @Test
    fun withoutACaptchaUrlItFailsAtOnce() {
        startSdk(null, port)

        handler.verifyCaptcha("t1", "r1")

        // poll() does not wait here: without a captcha URL the failure, code 10990102, must
        // already be queued when verifyCaptcha returns.
        assertEquals(listOf(325, false, 10990102, ""), results.poll())
    }

    @Test
    fun anUnreachablePortFailsWithAnErrorCode() {
        // Binds port 0 to get a free port and closes it at once, so nothing listens there and the
        // failed connection is reported as -1.
        val closedPort = ServerSocket(0).use { it.localPort }
        startSdk("https://127.0.0.1", closedPort)

        handler.verifyCaptcha("t1", "r1")

        assertEquals(listOf(325, false, -1, ""), next())
    }
}
