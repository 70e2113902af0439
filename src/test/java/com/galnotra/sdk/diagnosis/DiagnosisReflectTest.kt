/*
 * Drives DiagnosisReflect's network probes and its queue of pending actions, using local sockets
 * and a local HttpServer. Each probe reports through a (result, error) callback that may fire
 * later. Results therefore go into a blocking queue, and next() waits, asserts there is no error
 * and parses the result as JSON. State set through setPolicyDomain and setUserInfo persists
 * between calls, so the tests that depend on it set it first.
 */
package com.galnotra.sdk.diagnosis

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DiagnosisReflectTest {

    private val results = LinkedBlockingQueue<Pair<String?, String?>>()
    /**
     * Adapts the two-string callback into one queue entry per call.
     */
    private val collect: (String?, String?) -> Unit = { result, error -> results.add(result to error) }

    private fun next(): JSONObject {
        // Waits up to 20 seconds, then fails the test with a message.
        val (result, error) = results.poll(20, TimeUnit.SECONDS) ?: error("no callback within 20 s")
        assertNull(error)
        return JSONObject(result!!)
    }

    @Test
    fun tcpPingTellsAnOpenPortFromAClosedOne() {
        // The listener never accepts, but with a backlog of 50 the connects still complete, so
        // both probe attempts count as connected.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { open ->
            val closedPort = ServerSocket(0).use { it.localPort }

            DiagnosisReflect.tcpPing("127.0.0.1", open.localPort, 2, 1000, "hello", collect)
            val reached = next()
            DiagnosisReflect.tcpPing("127.0.0.1", closedPort, 2, 1000, null, collect)
            val refused = next()

            assertTrue(reached.getBoolean("reachable"))
            // "connected" counts successful attempts: 2 of 2 on the open port, 0 of 2 on the
            // refused one.
            assertEquals(2, reached.getInt("connected"))
            assertFalse(refused.getBoolean("reachable"))
            assertEquals(0, refused.getInt("connected"))
        }
    }

    @Test
    fun httpDnsAndMtrReachTheModule() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path answers 418 with no body, so seeing 418 proves the probe reached this server.
        server.createContext("/") { it.sendResponseHeaders(418, -1); it.close() }
        server.start()
        try {
            DiagnosisReflect.http("http://127.0.0.1:${server.address.port}/probe", collect)
            assertEquals(418, next().getInt("status"))
        } finally {
            server.stop(0)
        }

        // The first answer for localhost's A query is 127.0.0.1.
        DiagnosisReflect.dns("", "localhost", "A", 1000, collect)
        assertEquals("127.0.0.1", next().getJSONArray("answers").getString(0))

        // The two-argument form reports protocol ALL.
        DiagnosisReflect.mtr("127.0.0.1", collect)
        assertEquals("ALL", next().getString("protocol"))
        // The protocol number maps as 1 to ICMP, 2 to UDP and 0 to ALL, and each trace to loopback
        // reports one hop.
        for ((number, name) in listOf(1 to "ICMP", 2 to "UDP", 0 to "ALL")) {
            DiagnosisReflect.mtr("127.0.0.1", 3, 1, 1, number, 500, collect)
            val trace = next()
            assertEquals(name, trace.getString("protocol"))
            assertEquals(1, trace.getInt("hops"))
        }
    }

    @Test
    fun actionsWaitForTheModuleToBeValidUnlessCancelled() {
        // With an empty policy domain the module is not valid, so the actions below are queued.
        // runWhenValid returns true when it queues.
        DiagnosisReflect.setPolicyDomain("")
        assertFalse(DiagnosisReflect.isValid())
        val ran = mutableListOf<String>()

        assertTrue(DiagnosisReflect.runWhenValid("kept") { ran.add("kept") })
        assertTrue(DiagnosisReflect.runWhenValid("dropped") { ran.add("dropped") })
        // Pending actions are cancelled by key, so only "kept" is still waiting and nothing has
        // run yet.
        DiagnosisReflect.cancelPending("dropped")
        assertTrue(ran.isEmpty())

        // Setting a domain makes the module valid and runs "kept" before "now" is given. "now"
        // then runs at once, giving the order kept, now.
        DiagnosisReflect.setPolicyDomain("diagnosis.example")
        assertTrue(DiagnosisReflect.isValid())
        DiagnosisReflect.runWhenValid("now") { ran.add("now") }
        assertEquals(listOf("kept", "now"), ran)
    }

    @Test
    fun userInfoAndPolicyTravelWithATag() {
        // The null channel comes out as "" in the tag result.
        DiagnosisReflect.setUserInfo("42", null)
        DiagnosisReflect.setPolicyDomain("diagnosis.example")
        DiagnosisReflect.tag("login", collect)

        val tagged = next()
        assertEquals("login", tagged.getString("tag"))
        assertEquals("42", tagged.getString("uid"))
        assertEquals("", tagged.getString("channel"))
        assertEquals("diagnosis.example", tagged.getString("policy_domain"))
    }

    @Test
    fun aFailedDiagnosisReportsItsError() {
        // The dns call fails for the MX type: the callback gets a null result and an error that
        // names the type.
        DiagnosisReflect.dns("", "localhost", "MX", 1000, collect)

        val (result, error) = results.poll(20, TimeUnit.SECONDS)!!
        assertNull(result)
        assertTrue(error!!.contains("MX"))
    }
}
