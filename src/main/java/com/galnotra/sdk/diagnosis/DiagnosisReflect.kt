/*
 * Forwards network diagnosis calls to an optional library that is found only at runtime through
 * reflection, so the SDK runs whether or not that library is present. The library class, its
 * singleton INSTANCE and its callback interface are each looked up once, lazily; if a lookup
 * fails, later calls log a warning and do nothing. Calls that take a callback go through safe,
 * which also needs the callback interface. Query-style calls go through safeGet, which returns a
 * fallback value. Results reach the caller's Kotlin lambda through a dynamic proxy that implements
 * the callback interface.
 */
package com.galnotra.sdk.diagnosis

import com.galnotra.sdk.common.util.LLog
import java.lang.reflect.Proxy

object DiagnosisReflect {
    private const val TAG = "DiagnosisReflect"
    private const val PKG = "com.galnotra.sdk.llhdiagnosis"

    /**
     * runCatching turns a missing class into null, and lazy caches that result, so a failed lookup
     * is never retried.
     */
    private val llhClass: Class<*>? by lazy { runCatching { Class.forName("$PKG.LLHNetworkDiagnosis") }.getOrNull() }
    /**
     * INSTANCE is read as a static field, which is why get receives null as its target.
     */
    private val llhInstance: Any? by lazy { runCatching { llhClass?.getField("INSTANCE")?.get(null) }.getOrNull() }
    private val llhCallbackClass: Class<*>? by lazy { runCatching { Class.forName("$PKG.LLHNetworkDiagnosisCallback") }.getOrNull() }

    private inline fun safe(action: Class<*>.(instance: Any, cb: Class<*>) -> Unit) {
        val cls = llhClass
        val inst = llhInstance
        val cb = llhCallbackClass
        if (cls == null || inst == null || cb == null) {
            LLog.w(TAG, "LLHNetworkDiagnosis not available")
            return
        }
        // Reflection failures, including exceptions thrown inside the invoked method, are logged
        // and swallowed, so the caller's callback may never run.
        runCatching { cls.action(inst, cb) }.onFailure { LLog.e(TAG, "reflection error", it) }
    }

    /**
     * Unlike safe, this does not require the callback interface, so calls without callbacks still
     * work when only that interface is missing.
     */
    private inline fun <T> safeGet(default: T, action: Class<*>.(instance: Any) -> T): T {
        val cls = llhClass
        val inst = llhInstance
        if (cls == null || inst == null) {
            LLog.w(TAG, "LLHNetworkDiagnosis not available")
            return default
        }
        return runCatching { cls.action(inst) }.getOrElse { LLog.e(TAG, "reflection error", it); default }
    }

    /**
     * Only onComplete is forwarded; any argument that is not a String reaches the lambda as null.
     * Every other interface method returns null and does nothing.
     */
    private fun makeCallback(cbCls: Class<*>, cb: (String?, String?) -> Unit): Any =
        Proxy.newProxyInstance(cbCls.classLoader, arrayOf(cbCls)) { _, method, args ->
            if (method.name == "onComplete" && args != null) {
                cb(args.getOrNull(0) as? String, args.getOrNull(1) as? String)
            }
            null
        }

    fun isValid(): Boolean = safeGet(false) { inst -> getMethod("isValid").invoke(inst) as? Boolean ?: false }

    /**
     * Uses the library's own runWhenValid when it exists. Otherwise it checks isValid once and
     * either runs the action at once or skips it, ignoring key. Returns false when the action was
     * skipped or the library is unavailable.
     */
    fun runWhenValid(key: String, action: () -> Unit): Boolean = safeGet(false) { inst ->
        val m = runCatching { getMethod("runWhenValid", String::class.java, Runnable::class.java) }.getOrNull()
        if (m != null) {
            // Here true means the Runnable was handed to the library, not that the action has
            // already run.
            m.invoke(inst, key, Runnable { action() })
            return@safeGet true
        }
        val valid = getMethod("isValid").invoke(inst) as? Boolean ?: false
        if (!valid) {
            LLog.d(TAG, "runWhenValid unsupported and diagnosis not valid, skip")
            return@safeGet false
        }
        action()
        return@safeGet true
    }

    /**
     * Does nothing if the library has no cancelPending method.
     */
    fun cancelPending(key: String) {
        safeGet<Unit>(Unit) { inst ->
            runCatching { getMethod("cancelPending", String::class.java) }.getOrNull()?.invoke(inst, key)
        }
    }

    fun http(url: String?, cb: (String?, String?) -> Unit) {
        safe { inst, cbCls -> getMethod("http", String::class.java, cbCls).invoke(inst, url, makeCallback(cbCls, cb)) }
    }

    fun tag(tag: String, cb: (String?, String?) -> Unit) {
        safe { inst, cbCls -> getMethod("tag", String::class.java, cbCls).invoke(inst, tag, makeCallback(cbCls, cb)) }
    }

    /**
     * Int::class.java is the primitive int type, so it matches the library's Int parameters.
     */
    fun ping(domain: String?, size: Int, maxTimes: Int, timeout: Int, cb: (String?, String?) -> Unit) {
        safe { inst, cbCls ->
            getMethod("ping", String::class.java, Int::class.java, Int::class.java, Int::class.java, cbCls)
                .invoke(inst, domain, size, maxTimes, timeout, makeCallback(cbCls, cb))
        }
    }

    fun tcpPing(
        domain: String?,
        port: Int,
        maxTimes: Int,
        timeout: Int,
        payload: String?,
        cb: (String?, String?) -> Unit
    ) {
        safe { inst, cbCls ->
            val reqCls = Class.forName("$PKG.IDiagnosis\$TCPPingRequest")
            val req = reqCls.getDeclaredConstructor(
                String::class.java, Int::class.java, Int::class.java, Int::class.java, String::class.java
            ).newInstance(domain, port, maxTimes, timeout, payload)
            getMethod("tcpPing", reqCls, cbCls).invoke(inst, req, makeCallback(cbCls, cb))
        }
    }

    fun mtr(domain: String?, cb: (String?, String?) -> Unit) {
        safe { inst, cbCls -> getMethod("mtr", String::class.java, cbCls).invoke(inst, domain, makeCallback(cbCls, cb)) }
    }

    fun mtr(domain: String?, maxTTL: Int, maxPaths: Int, maxTimes: Int, protocol: Int, timeout: Int, cb: (String?, String?) -> Unit) {
        safe { inst, cbCls ->
            val enumCls = Class.forName("$PKG.MtrProtocol")
            // 1 maps to ICMP and 2 to UDP. Any other value, for example 0 or 3, maps to ALL.
            val name = when (protocol) {
                1 -> "ICMP"
                2 -> "UDP"
                else -> "ALL"
            }
            // valueOf throws if the enum has no constant with this name; safe then logs the error.
            val proto: Any = java.lang.Enum.valueOf(enumCls as Class<out Enum<*>>, name)
            getMethod("mtr", String::class.java, Int::class.java, Int::class.java, Int::class.java, enumCls, Int::class.java, cbCls)
                .invoke(inst, domain, maxTTL, maxPaths, maxTimes, proto, timeout, makeCallback(cbCls, cb))
        }
    }

    fun dns(nameServer: String?, domain: String?, type: String?, timeout: Int, cb: (String?, String?) -> Unit) {
        safe { inst, cbCls ->
            getMethod("dns", String::class.java, String::class.java, String::class.java, Int::class.java, cbCls)
                .invoke(inst, nameServer, domain, type, timeout, makeCallback(cbCls, cb))
        }
    }

    fun setUserInfo(uid: String?, channel: String?) {
        safe { inst, _ ->
            val infoCls = Class.forName("$PKG.LLHDiagnosisUserInfo")
            // A null uid or channel is passed to the constructor as an empty string.
            val info = infoCls.getConstructor(String::class.java, String::class.java)
                .newInstance(uid ?: "", channel ?: "")
            getMethod("setUserInfo", infoCls).invoke(inst, info)
        }
    }

    fun setPolicyDomain(domain: String?) {
        safe { inst, _ -> getMethod("setPolicyDomain", String::class.java).invoke(inst, domain) }
    }

    fun setMultiplePortsDetect(enable: Boolean) {
        // Boolean::class.java is the primitive boolean type, so it matches a Kotlin Boolean
        // parameter.
        safe { inst, _ -> getMethod("setMultiplePortsDetect", Boolean::class.java).invoke(inst, enable) }
    }
}
