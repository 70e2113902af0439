package com.galnotra.sdk.base.spi

import kotlin.reflect.KClass

/**
 * Names the implementation that ServiceManager gives for the annotated type when none is
 * registered.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class WithDefault(val clazz: KClass<*>, val isSingleton: Boolean)
