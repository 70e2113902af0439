/*
 * Registry that maps a service type to the providers registered for it and hands out their
 * instances, with a per-type fallback read from a WithDefault annotation. put appends to a
 * per-type immutable list, get and require search that list and fall back to resolveDefault, which
 * caches its outcome, including a sentinel meaning no default, in a second map. All shared state
 * lives in the process-wide instance.
 */
package com.galnotra.sdk.base.spi

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class ServiceManager {
    private val serviceProviders = ConcurrentHashMap<Class<*>, List<ServiceProvider<*>>>()
    private val defaultServiceProviders = ConcurrentHashMap<Class<*>, ServiceProvider<*>>()
    private val defaultServiceProvidersLock = Any()

    companion object {
        private val _instance = ServiceManager()

        // 占位：标记某类型没有默认实现，避免重复解析
        private val noServiceProvider = ServiceProvider(Any::class.java,
            null, false, null, { null }, null)

        @JvmStatic
        val instance: ServiceManager get() = _instance
    }


    /**
     * 存放
     * */
    fun <T: Any> put(provider: ServiceProvider<T>) {
        // compute is atomic per key and each call builds a new list, so a list returned by getAll
        // is never mutated afterwards; registering the same provider twice lists it twice.
        serviceProviders.compute(provider.type) { _: Class<*>, serviceProvider: List<ServiceProvider<*>>? ->
            //先获取老的
            val oldList = serviceProvider ?: emptyList()
            //list 相加
            oldList + provider
        }
    }

    /**
     * 查询，有name参数
     * */
    @JvmOverloads
    fun <T: Any> get(type: Class<T>, name: String? = null): T? {
        //查询
        var serviceProvider = getAll(type).firstOrNull { serviceProvider ->
            if (name != null) serviceProvider.name == name else true
        }
        // The default is consulted only when no registered provider matched; a name given with no
        // match yields null.
        if (serviceProvider == null) serviceProvider = resolveDefault(type, name)
        return serviceProvider?.instance
    }

    /**
     * Named lookups never get a default. The compute lambda never returns null, so the first call
     * per type stores either the resolved provider or the sentinel, and the annotation is not read
     * again for that type.
     */
    private fun <T: Any> resolveDefault(type: Class<T>, name: String? = null): ServiceProvider<T>? {
        if (name != null) return null
        @Suppress("UNCHECKED_CAST")
        return defaultServiceProviders.compute(type) { _, serviceProvider -> serviceProvider ?: resolveDefaultProvider(type) ?: noServiceProvider } as? ServiceProvider<T>
    }

    private fun <T: Any> resolveDefaultProvider(type: Class<T>): ServiceProvider<T>? {
        val annotation = type.annotations.filterIsInstance(WithDefault::class.java).firstOrNull() ?: return null
        val clz = annotation.clazz.java
        // A declared class that does not implement the type is logged and treated as having no
        // default.
        if (type.isAssignableFrom(clz)) {
            @Suppress("UNCHECKED_CAST")
            val clazz = clz as Class<T>
            return ServiceProvider(type, isSingleton = annotation.isSingleton, clazz = clazz)
        } else {
            Log.e("ServiceManager", "mismatched default class $clz for $type")
        }
        return null
    }

    /**
     * 查询，必须要有返回值否则跑出 ServiceNotFound 异常
     * */
    @JvmOverloads
    @Throws(ServiceNotFoundException::class)
    fun <T: Any> require(type: Class<T>, name: String? = null): T {
        return get(type, name) ?: throw ServiceNotFoundException("service not found: $type")
    }

    /**
     * 获取接口下所有的实现类
     * */
    fun <T: Any> getAll(type: Class<T>): List<ServiceProvider<T>> {
        // Providers come back in registration order; an unregistered type gives an empty list.
        val oldList = serviceProviders[type] ?: emptyList()
        @Suppress("UNCHECKED_CAST")
        return oldList as List<ServiceProvider<T>>
    }
}
