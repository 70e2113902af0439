/*
 * Shows the game-side use of the SDK in one Robolectric test. It starts a local CaptchaServer,
 * puts its URL and port into the manifest meta-data, initialises LilithSDK, then listens on the
 * public observable and on a VerifyCaptchaHandler. It prints what arrived instead of asserting, so
 * it fails only if something throws. Order matters: init comes before the observer and the
 * broadcast, and the main looper is idled so the broadcast is delivered. At the end the observer
 * is removed and the server stopped.
 */
package com.galnotra.sdk.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import captchaserver.CaptchaServer
import com.galnotra.sdk.LilithSDK
import com.galnotra.sdk.base.observer.BaseObserver
import com.galnotra.sdk.base.observer.Observables
import com.galnotra.sdk.captcha.VerifyCaptchaHandler
import com.galnotra.sdk.common.constant.Constants
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The game's part, with Robolectric as the host: run with `mvn -q test -Dtest=SdkExample`.
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {

    @Test
    fun run() {
        val server = CaptchaServer()
        val port = server.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The game's manifest meta-data, pointing at the captcha stand-in on this machine.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                putString("lilith_sdk_captcha_url", "https://localhost")
                putInt("lilith_sdk_server_port", port)
            }
        // Both observations go into this one queue as text, so the second poll may pick up
        // anything the first left behind.
        val received = LinkedBlockingQueue<String>()
        val observer = object : BaseObserver() {
            override fun onUpdate(cmd: Int, data: Array<Any?>) {
                received.add("cmd $cmd: ${data.toList()}")
            }
        }

        LilithSDK.getInstance().init(activity)
        // Registered after init, so whatever the public observable reports from here on reaches
        // the queue.
        Observables.getPublic().addObserver(observer)
        // The intent is limited to this package and carries type 7 and region JP. Its action comes
        // from Constants for this activity.
        activity.sendBroadcast(
            Intent(Constants.BroadcastConstants.getRequiredAction(activity)).setPackage(activity.packageName)
                .putExtra("type", 7).putExtra("region", "JP")
        )
        // Robolectric delivers broadcasts on the main looper, so idling it runs the receiver
        // before the poll below.
        shadowOf(Looper.getMainLooper()).idle()
        // If nothing arrives within 5 seconds, poll returns null and null is printed.
        println("public observer got  ${received.poll(5, TimeUnit.SECONDS)}")

        val handler = VerifyCaptchaHandler()
        // The same observer is reused, so the captcha result lands in the same queue.
        handler.addObserver(observer)
        handler.verifyCaptcha("ticket-1", "rand-1")
        println("captcha observer got ${received.poll(20, TimeUnit.SECONDS)}")

        // The public observable is reached through a static accessor, so the observer is removed
        // before the test ends.
        Observables.getPublic().deleteObserver(observer)
        server.stop()
    }
}
