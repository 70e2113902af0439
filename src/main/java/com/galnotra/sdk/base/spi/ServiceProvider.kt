package com.galnotra.sdk.base.spi

/**
 * One implementation of [type], registered under an optional [name]. It gives the [instance] it
 * was handed; otherwise a singleton is made once, and any other provider makes a new one on every
 * read, from [factory] or else from the no-argument constructor of [clazz].
 */
class ServiceProvider<T : Any>(
    val type: Class<T>,
    val name: String? = null,
    private val isSingleton: Boolean,
    private val clazz: Class<out T>? = null,
    private val factory: (() -> T?)? = null,
    instance: T? = null
) {
    private val given: T? = instance
    private val single: T? by lazy { create() }

    val instance: T?
        get() = given ?: if (isSingleton) single else create()

    private fun create(): T? = factory?.invoke() ?: clazz?.getDeclaredConstructor()?.newInstance()
}
